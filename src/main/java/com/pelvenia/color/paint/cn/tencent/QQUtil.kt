package com.pelvenia.color.paint.cn.tencent

import android.app.Activity
import android.content.Intent

/**
 * Starts one QQ login in QQLogInActivity and hands its result to the caller's listener.
 */
object QQUtil {
    private var listener: OnQQLogInListener? = null

    /**
     * res is "success" (with the openid and the user-info JSON), "cancel", or one starting with
     * "error".
     */
    interface OnQQLogInListener {
        fun onLogInResult(res: String, openId: String, userInfo: String)
    }

    @JvmStatic
    fun logIn(activity: Activity, listener: OnQQLogInListener) {
        this.listener = listener
        activity.startActivity(Intent(activity, QQLogInActivity::class.java))
    }

    fun disposeResult(res: String, openId: String, userInfo: String) {
        listener?.onLogInResult(res, openId, userInfo)
    }
}
