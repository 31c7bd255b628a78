/*
 * Sends a login through WeChatUtil, checks that the auth request reached WeChat with the user-info
 * scope, and then answers WXEntryActivity as WeChat would. Each auth error code must reach the
 * listener as its own result and data, while a pay answer must reach no one.
 */
package com.telratia.color.maze.puzzle.cn.wxapi

import com.meldevio.FakeWeChat
import com.meldevio.OnLogInResultListener
import com.meldevio.WeChatUtil
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private fun answer(resp: BaseResp) {
        val intent = FakeWeChat.answer(WXEntryActivity::class.java, resp)
        // The entry activity finishes right after handling each answer.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun aLoginAsksWeChatAndEachAnswerReachesTheCaller() {
        val results = mutableListOf<String>()
        WeChatUtil.weChatLogIn(RuntimeEnvironment.getApplication(), object : OnLogInResultListener {
            override fun onLogInResult(result: String, data: String) {
                results.add("$result $data")
            }
        })
        val sent = FakeWeChat.nextStarted()!!
        assertEquals(FakeWeChat.PACKAGE, sent.component!!.packageName)
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"))
        // 0 gives "1" with the auth code. -2 gives "-3 ERR_USER_CANCEL", -4 gives "-4
        // ERR_AUTH_DENIED", and any other code, here -1, gives "-5 NoResion".
        for ((errCode, expected) in listOf(0 to "1 code1", -2 to "-3 ERR_USER_CANCEL", -4 to "-4 ERR_AUTH_DENIED", -1 to "-5 NoResion")) {
            val resp = SendAuth.Resp()
            resp.errCode = errCode
            resp.code = "code1"
            answer(resp)
            assertEquals(expected, results.last())
        }
        answer(PayResp())
        // A PayResp sent to this activity adds no login result, so four results remain.
        assertEquals(4, results.size)
    }
}
