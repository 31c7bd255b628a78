/*
 * Shows a full-screen popup built from a fixed layout whose close icon dismisses it;
 * PermissionAccessPop builds one and opens it from its own icon.
 */
package com.pelvenia.color.paint.cn.view;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.pelvenia.color.paint.cn.R;

public class HeguiPop extends PopupWindow {

    public HeguiPop(Context context) {
        setOutsideTouchable(false);
        // Turning clipping off lets the match-parent window extend past the screen's inset area
        // instead of being kept inside it.
        setClippingEnabled(false);
        setAnimationStyle(R.style.anim_popupWindow);
        initView(context);
    }

    private void initView(Context context) {
        View contentView = View.inflate(context, R.layout.pop_hegui_access_splash, null);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        View close = contentView.findViewById(R.id.iv_close);
        close.setOnClickListener(v -> dismiss());
    }
}
