/*
 * Receives WeChat payment callbacks: onCreate hands the intent to the SDK, and onResp forwards the
 * raw error code to WeChatUtil.onPayResult, if one is set, and then finishes.
 */
package com.telratia.color.maze.puzzle.cn.wxapi

import android.app.Activity
import android.os.Bundle
import com.meldevio.WeChatUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(),
    IWXAPIEventHandler {

    override fun onReq(baseReq: BaseReq?) {
        if (baseReq == null) return
        WeChatUtil.logE(msg = baseReq.openId + baseReq.type)
    }

    override fun onResp(baseResp: BaseResp?) {
        WeChatUtil.logE(msg = "onResp")
        // A null response leaves the activity open.
        if (baseResp == null) {
            return
        } else {
            WeChatUtil.logE(msg = baseResp.errCode.toString())
            WeChatUtil.onPayResult?.onPayResult(baseResp.errCode)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatUtil.api(this).handleIntent(intent, this)
    }

}
