/*
 * Receives WeChat SDK callbacks and forwards sign-in results to WeChatUtil.logInListener. onCreate
 * and onNewIntent pass the intent to the API's handleIntent, which calls back onReq or onResp.
 * onResp maps each auth response to a string status and then finishes the activity.
 */
package com.telratia.color.maze.puzzle.cn.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.meldevio.WeChatUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onResp(baseResp: BaseResp?) {
        WeChatUtil.logE(msg = "onResp")
        // A null response returns without finishing the activity.
        if (baseResp == null) {
            return
        }

        WeChatUtil.logE(msg = baseResp.errCode.toString() + "==" + baseResp.type)

        // Only SendAuth responses reach the listener; for ERR_OK the second argument is the auth
        // code, and otherwise it is a fixed label. Other response types just finish.
        if (baseResp is SendAuth.Resp) {
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    WeChatUtil.logInListener?.onLogInResult("-4", "ERR_AUTH_DENIED")
                }
                BaseResp.ErrCode.ERR_OK -> {
                    WeChatUtil.logInListener?.onLogInResult("1", baseResp.code)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    WeChatUtil.logInListener?.onLogInResult("-3", "ERR_USER_CANCEL")
                }
                else -> {
                    WeChatUtil.logInListener?.onLogInResult("-5", "NoResion")
                }
            }
        }
        finish()
    }

    override fun onReq(baseReq: BaseReq?) {
        if (baseReq == null) return
        WeChatUtil.logE(msg = baseReq.openId + baseReq.type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatUtil.api(this).handleIntent(intent, this)
    }

    /**
     * Handles an intent delivered to an instance that is already running.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        WeChatUtil.api(this).handleIntent(intent, this)
    }



}
