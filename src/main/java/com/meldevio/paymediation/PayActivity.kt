/*
 * Shows a bottom popup where the user picks WeChat or Alipay payment, using the user id, price,
 * content and notify URL passed as intent extras. The popup is built in onCreate but shown only
 * from onWindowFocusChanged, anchored to the activity's layout. Dismissing it by any route
 * schedules finish(), so the activity lives only as long as the popup. Clicks are serialized by
 * isPurchasePending, and every payment result is handed to PayManager.disposePayResult, which maps
 * the code and reports it to the caller's listener.
 */
package com.meldevio.paymediation

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.meldevio.OnPayResultListener
import com.meldevio.WeChatUtil
import com.meldevio.alipay.AliPay
import com.tencent.mm.opensdk.modelbase.BaseResp

class PayActivity : Activity() , View.OnClickListener {

    private var payWindow: PopupWindow? = null
    private var userId = ""
    private var price = 100.0
    private var content = ""
    private var notifyUrl = ""
    /**
     * Set by any click and cleared only in the WeChat and Alipay result callbacks, so further taps
     * are ignored while a payment is in progress.
     */
    private var isPurchasePending = false
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay);
        val payWindowView = LayoutInflater.from(this).inflate(R.layout.pay_pay_way, null);
        payWindow = PopupWindow(
            payWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
        payWindow?.animationStyle = R.style.pay_anim_popupWindow
        payWindow?.isClippingEnabled = false
        payWindow?.setOnDismissListener {
            // Any dismissal ends the activity: the close button, a key press, or a payment result
            // that is not a cancel. Finishing is posted 200 ms later on the main looper rather
            // than run at once.
            mHandler.postDelayed({ this.finish() }, 200)
        }
        userId = intent.getStringExtra("user_id") ?: ""
        // A missing price extra falls back to 100.0, while missing string extras become empty
        // strings.
        price = intent.getDoubleExtra("price", 100.0)
        content = intent.getStringExtra("content") ?: ""
        notifyUrl = intent.getStringExtra("url") ?: ""
        payWindowView.findViewById<View>(R.id.pay_wechat).setOnClickListener(this)
        payWindowView.findViewById<View>(R.id.pay_ali).setOnClickListener(this)
        payWindowView.findViewById<View>(R.id.pay_close).setOnClickListener(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can return several times, for example after coming back from a payment app, so the
        // isShowing check keeps an already visible popup from being shown twice.
        if (hasFocus && !this.isDestroyed && !this.isFinishing) {
            if (payWindow != null && payWindow?.isShowing == false) {
                try {
                    // The y offset of the navigation bar height lifts the bottom-anchored popup
                    // above the bar. Any exception from showing is swallowed, and the popup then
                    // simply stays hidden.
                    payWindow?.showAtLocation(
                        findViewById<RelativeLayout>(R.id.pay_rl), Gravity.BOTTOM, 0, getNavigationBarHeight(this)
                    )
                } catch (e: Exception) {

                }

            }
        }
    }

    /**
     * Compares the full screen height with the height available to the app. For example, a real
     * height of 2400 and a display height of 2280 give 120 > 0, so a bar is assumed to take space.
     */
    private fun checkHasNavigationBar(activity: Activity): Boolean {
        val windowManager = activity.windowManager
        val d = windowManager.defaultDisplay
        val realDisplayMetrics = DisplayMetrics()
        d.getRealMetrics(realDisplayMetrics)
        val realHeight = realDisplayMetrics.heightPixels
        val displayMetrics = DisplayMetrics()
        d.getMetrics(displayMetrics)
        val displayHeight = displayMetrics.heightPixels
        return realHeight - displayHeight > 0
    }

    /**
     * Returns the system navigation_bar_height dimension only when that resource exists and
     * checkHasNavigationBar reports reserved space, and 0 otherwise.
     */
    private fun getNavigationBarHeight(activity: Activity): Int {
        val resources = activity.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0 && checkHasNavigationBar(activity)) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, the payWindow?. calls in a late payment callback do nothing.
        payWindow = null
    }

    /**
     * While the popup is showing, every key, not only back, dismisses it and is consumed, which
     * starts the delayed finish.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (payWindow != null && payWindow?.isShowing == true) {
            payWindow?.dismiss()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View?) {
        if (isPurchasePending) return
        isPurchasePending = true
        when (v?.id) {
            R.id.pay_wechat -> {
                // The progress bar is shown only for WeChat and hidden again when its result
                // arrives.
                findViewById<ProgressBar>(R.id.pay_pb).visibility = View.VISIBLE
                WeChatUtil.weChatPay(this, userId, content, price, notifyUrl,
                    object : OnPayResultListener {
                        override fun onPayResult(resultCode: Int) {
                            findViewById<ProgressBar>(R.id.pay_pb).visibility = View.GONE
                            // A WeChat cancel keeps the popup open so another method can be chosen.
                            if (resultCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
                                payWindow?.dismiss()
                            }
                            PayManager.disposePayResult(PayType.WECHAT, resultCode)
                            // Clearing the flag only after the result is reported lets a cancelled
                            // payment be retried with either method.
                            isPurchasePending = false
                        }
                    })
            }

            R.id.pay_ali -> {
                // The price is sent as Double.toString, so 0.01 becomes "0.01" and 100.0 becomes
                // "100.0".
                AliPay.aliPay(
                    this, userId, price.toString(), content,
                    object : AliPay.OnPayResultListener {
                        override fun onPayResult(resultCode: Int) {
                            // 6001 is the Alipay code that PayManager.convertResultCode maps to
                            // PAY_CANCEL, so an Alipay cancel also keeps the popup open.
                            if (resultCode != 6001) {
                                payWindow?.dismiss()
                            }
                            PayManager.disposePayResult(PayType.ALIPAY, resultCode)
                            isPurchasePending = false
                        }
                    })
            }

            R.id.pay_close -> {
                findViewById<ProgressBar>(R.id.pay_pb).visibility = View.GONE
                payWindow?.dismiss()
            }
        }

    }
}
