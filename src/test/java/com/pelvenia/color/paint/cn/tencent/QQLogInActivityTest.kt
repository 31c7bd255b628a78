/*
 * Runs a QQ login through QQUtil and QQLogInActivity, feeding in the QQ app's answer and serving
 * QQ's user endpoints from this machine. It then checks the three strings QQUtil's listener
 * receives. A fresh server starts before each test and stops after it.
 */
package com.pelvenia.color.paint.cn.tencent

import android.app.Activity
import android.content.Intent
import com.meldevio.FakeWeChat
import com.sun.net.httpserver.HttpServer
import com.tencent.connect.common.BaseApi
import com.tencent.tauth.Tencent
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QQLogInActivityTest {
    private val results = mutableListOf<List<String>>()
    private lateinit var server: HttpServer

    /** Plays QQ's server on this machine. */
    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each path answers its fixed JSON whatever the query, so openid and unionid come from
        // here.
        for ((path, json) in mapOf("/oauth2.0/me" to """{"openid":"o1","unionid":"u1"}""",
                "/user/get_user_info" to """{"nickname":"?小?小","figureurl_qq_1":"http://q/40","figureurl_qq_2":"","city":"深圳"}""")) {
            server.createContext(path) { exchange ->
                val body = json.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        BaseApi.serverUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /** Starts the login through QQUtil and gives the QQ app's answer. */
    private fun logIn(resultCode: Int, response: String): Activity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        QQUtil.logIn(caller, object : QQUtil.OnQQLogInListener {
            override fun onLogInResult(res: String, openId: String, userInfo: String) {
                results.add(listOf(res, openId, userInfo))
            }
        })
        // QQUtil.logIn only starts QQLogInActivity, so the test builds that activity from the
        // recorded intent. The activity then asks the QQ app for a result.
        val login = Robolectric.buildActivity(QQLogInActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val toQQ = shadowOf(login).nextStartedActivityForResult
        assertEquals(Tencent.QQ_PACKAGE, toQQ.intent.component!!.packageName)
        shadowOf(login).receiveResult(toQQ.intent, resultCode, Intent().putExtra(Tencent.KEY_RESPONSE, response))
        // The user-info requests answer on the main thread after a worker thread, so the test
        // waits for the listener.
        FakeWeChat.waitFor { results.isNotEmpty() }
        assertTrue(login.isFinishing)
        return login
    }

    @Test
    fun aLoginGivesTheOpenIdAndTheUserInfo() {
        logIn(Activity.RESULT_OK, """{"access_token":"t","expires_in":"7776000","openid":"o1"}""")
        assertEquals(listOf("success", "o1"), results[0].take(2))
        val info = JSONObject(results[0][2])
        assertEquals("P_Wwjz|lsI8@", info.getString("Nickname"))
        assertEquals("http://q/40", info.getString("AvatarURL"))
        assertEquals("深圳", info.getString("City"))
        // The served user info has no gender field, yet Gender reads 0.
        assertEquals(0, info.getInt("Gender"))
        assertEquals("u1", info.getString("unionid"))
    }

    @Test
    fun aCancelAnSdkErrorAndABrokenAnswerEachGiveTheirResult() {
        // The three failures are a canceled login, an answer that is not JSON, and an answer with
        // only an openid. They give "cancel", "error" and "error1" respectively, each with an
        // empty openid and empty user info.
        for ((resultCode, response, expected) in listOf(Triple(Activity.RESULT_CANCELED, "", "cancel"),
                Triple(Activity.RESULT_OK, "not json", "error"), Triple(Activity.RESULT_OK, """{"openid":"o1"}""", "error1"))) {
            results.clear()
            logIn(resultCode, response)
            assertEquals(listOf(expected, "", ""), results[0])
        }
    }
}
