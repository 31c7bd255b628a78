/*
 * Shows a full-screen consent popup whose body mixes grey text, two tappable document titles that
 * open web pages, and one bolded phrase. The constructor inflates the layout, styles the text and
 * wires every control, so the popup is ready before it is shown. A secondary popup is built once
 * and reopened from an icon, which needs the context to be an Activity. Button taps go to a
 * listener that is read at tap time, and a static helper reads manifest meta-data apart from any
 * popup.
 */
package com.pelvenia.color.paint.cn.view;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvenia.color.paint.cn.R;

/**
 * Full-screen consent popup. Taps on allow and reject are reported through the listener given
 * to setClickListener.
 */
public class PermissionAccessPop extends PopupWindow {
    /**
     * Used to inflate the layout, build the secondary popup and start link intents; the icon
     * handler also casts it to Activity.
     */
    private Context mContext;
    private ConstraintLayout mRootPopView;
    private HeguiPop mHeguiPop;

    public PermissionAccessPop(Context context) {
        mContext = context;
        setOutsideTouchable(false);
        setClippingEnabled(false);
        setAnimationStyle(R.style.anim_popupWindow);
        initView();
    }

    private void initView() {
        View contentView = View.inflate(mContext, R.layout.pop_permission_access_splash, null);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        mRootPopView = contentView.findViewById(R.id.root_pop);
        Button allow = contentView.findViewById(R.id.btn_allow);
        TextView reject = contentView.findViewById(R.id.tv_reject);
        TextView contentTv = contentView.findViewById(R.id.tv_content);
        initTvContent(contentTv);
        // Built once and reused, so each tap on the icon shows the same instance again.
        mHeguiPop = new HeguiPop(mContext);
        contentView.findViewById(R.id.iv_hegui).setOnClickListener(v -> {
            // Anchored to the activity's decor view at offset (0,0); a context that is not an
            // Activity throws ClassCastException here when the icon is tapped.
            mHeguiPop.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        });
        allow.setOnClickListener(v -> {
            // Disabled before notifying, so later touches on the button do nothing and
            // onClickAllow is not reported twice; it is not re-enabled here, and a tap with no
            // listener set still disables it.
            allow.setClickable(false);
            if (null != listener)listener.onClickAllow();
        });
        reject.setOnClickListener(v -> { if (null != listener)listener.onClickReject(); });
    }

    /**
     * Returns the root_pop container found during initView.
     */
    public ConstraintLayout getPopContentView(){
        return mRootPopView;
    }

    /**
     * Reads a string from the application's manifest meta-data, or "" when it can't be read.
     */
    public static String getChannelName(Context ctx, String key) {
        // When the key is absent, Bundle.getString returns null, so callers can get null here as
        // well as "".
        String ret = "";
        PackageManager packageManager = ctx.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle.
            applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    ret = applicationInfo.metaData.getString(key);
                }
            }

        } catch (Exception e) {
        }
        return ret;
    }

    private void initTvContent(TextView textView){
        SpannableStringBuilder builder=new SpannableStringBuilder();
        // The span offsets below are character indices into this literal, so any change to the
        // wording means recomputing them.
        SpannableString welcomeText = new SpannableString("欢迎使用就涂你开心！我们非常重视您的个人隐私和隐私保护，在您使用我们的产品前，请务必阅读并理解《隐私政策》和《服务协议》。我们将严格按照经您同意的各项条款使用您的个人信息，以便更好的为您服务。\n\n");
        // Opens the page in whatever app handles ACTION_VIEW for the URL; failures such as no
        // handler are printed, not rethrown.
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    Uri uri = Uri.parse("http://cdn.publisher.example/app/privacy-policy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if(mContext != null){
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the colour from the foreground span but drops the default link underline.
                ds.setUnderlineText(false);

            }
        };

        ClickableSpan serviceAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    Uri uri = Uri.parse("http://cdn.publisher.example/app/service-policy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if(mContext != null){
                        mContext.startActivity(intent);
                    }
                }catch (Exception e )
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        welcomeText.setSpan(new ForegroundColorSpan(Color.parseColor("#8e8e8e")), 0,welcomeText.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        // Index 47 is reached by 10 greeting characters, an 18-character clause, an 11-character
        // clause and 8 more. The six-character bracketed title then fills 47 to 52.
        welcomeText.setSpan(privacyPolicySpan, 47, 53, SPAN_EXCLUSIVE_EXCLUSIVE);
        welcomeText.setSpan(new ForegroundColorSpan(Color.parseColor("#ffc216")),47, 53, SPAN_EXCLUSIVE_EXCLUSIVE);
        // Index 53 is the single joining character, so the second six-character bracketed title
        // spans 54 to 59.
        welcomeText.setSpan(serviceAgreementSpan, 54, 60, SPAN_EXCLUSIVE_EXCLUSIVE);
        welcomeText.setSpan(new ForegroundColorSpan(Color.parseColor("#ffc216")), 54, 60, SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString permissionText = new SpannableString("另外就涂你开心需要您授权以下权限来保证您的体验：部分手机需要获取设备信息权限，用于为您推荐更适合的内容。");
        permissionText.setSpan(new ForegroundColorSpan(Color.parseColor("#8e8e8e")), 0,permissionText.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        // The 24 characters of the first clause plus 8 more reach index 32, so the bold covers the
        // four-character device-information phrase at 32 to 35.
        permissionText.setSpan(new StyleSpan(Typeface.BOLD),32 ,36, SPAN_EXCLUSIVE_EXCLUSIVE);
        // Appending carries each piece's spans over, shifted by the builder's length at that
        // point, so offsets computed per piece still hit the right characters.
        builder.append(welcomeText).append(permissionText);
        textView.setText(builder);
        // The movement method routes touches to the ClickableSpans; without it the titles would be
        // coloured but would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Read on each tap, so it may be set or replaced after construction; while it is null, taps
     * are not reported.
     */
    private IPermissionAccessListener listener;
    public void setClickListener(IPermissionAccessListener listener){
        this.listener = listener;
    }

    public interface IPermissionAccessListener{
        void onClickAllow();
        void onClickReject();
    }
}
