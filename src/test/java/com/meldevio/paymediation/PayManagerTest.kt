/*
 * Runs PayManager and PayActivity against a local order server and FakeWeChat, which plays the
 * WeChat app, and checks two things: what WeChat is sent, and how each answer reaches the listener
 * as PAY_SUCCESS, PAY_FAILED or PAY_CANCEL. Payment work finishes on a worker thread and is posted
 * back to the main looper. Tests therefore either wait with FakeWeChat.waitFor or build the
 * answering wxapi activity themselves. The order server lives for the whole class, while each test
 * gets a fresh activity and installs WeChat only where it needs it.
 */
package com.meldevio.paymediation

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.alipay.sdk.m.y.c
import com.meldevio.FakeWeChat
import com.meldevio.alipay.AliPay
import com.sun.net.httpserver.HttpServer
import com.telratia.color.maze.puzzle.cn.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import java.time.Duration
import org.json.JSONException
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import orderserver.OrderServer

@RunWith(RobolectricTestRunner::class)
class PayManagerTest {
    companion object {
        private lateinit var server: HttpServer

        @BeforeClass @JvmStatic
        fun startOrderServer() {
            // Port 0 lets the system pick a free port, and url() reads it back from the server's
            // address.
            server = OrderServer.start(0)
        }

        @AfterClass @JvmStatic
        fun stopOrderServer() = server.stop(0)

        fun url(path: String) = "http://127.0.0.1:${server.address.port}/api/$path"
        /**
         * The tests treat this loopback port as unreachable, so any order request sent to it is
         * expected to end in PAY_FAILED.
         */
        const val DOWN = "http://127.0.0.1:1/api/wxpay"
    }

    /**
     * The listener appends results in call order, so tests check either the whole list or its last
     * entry.
     */
    private val results = mutableListOf<Int>()
    private val listener = object : OnPayResult {
        override fun onPayResultListener(result: Int) {
            results.add(result)
        }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The SDK keeps the pay entry of a WeChat installed by an earlier test.
        Class.forName("com.tencent.mm.opensdk.openapi.BaseWXApiImplV10").getDeclaredField("wxappPayEntryClassname").apply { isAccessible = true }.set(null, null)
        // Alipay refuses a second payment within seconds of the first, and Robolectric's clock starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        c.b = -1
    }

    /**
     * Polls because the pay request reaches WeChat only after the order answer is posted back to
     * the main thread. It also asserts that the started activity belongs to WeChat's package.
     */
    private fun sentToWeChat(): Intent {
        var sent: Intent? = null
        FakeWeChat.waitFor { sent = FakeWeChat.nextStarted(); sent != null }
        assertEquals(FakeWeChat.PACKAGE, sent!!.component!!.packageName)
        return sent!!
    }

    /**
     * Wraps a PayResp with errCode in the intent WeChat would send back and starts the pay entry
     * activity with it. The activity is returned so callers can check that it finishes.
     */
    private fun answerPay(errCode: Int): Activity {
        val resp = PayResp()
        resp.errCode = errCode
        val intent = FakeWeChat.answer(WXPayEntryActivity::class.java, resp)
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun startPayAsksTheOrderServerSendsWeChatThePayDataAndMapsItsAnswer() {
        FakeWeChat.install()
        PayManager.startPay(PayType.WECHAT, "u1", activity, 6.0, "Gems", url("wxpay"), listener)
        val sent = sentToWeChat()
        // The appid comes from the order server's JSON, not from WeChatUtil.APP_ID, so this shows
        // the server answered with the same value.
        assertEquals("YOUR_WECHAT_APP_ID", sent.getStringExtra("_wxapi_payreq_appid"))
        assertEquals("Sign=WXPay", sent.getStringExtra("_wxapi_payreq_packagevalue"))
        for (key in listOf("partnerid", "prepayid", "noncestr", "timestamp", "sign")) {
            // The server generates these fields, so only their presence is checked.
            assertFalse(key, sent.getStringExtra("_wxapi_payreq_$key").isNullOrEmpty())
        }
        // Error code 0 maps to success, -2 to cancel, and -1, like any other code, to failure.
        // Each answer activity finishes at once.
        for ((errCode, expected) in listOf(0 to PayManager.PAY_SUCCESS, -2 to PayManager.PAY_CANCEL, -1 to PayManager.PAY_FAILED)) {
            assertTrue(answerPay(errCode).isFinishing)
            assertEquals(expected, results.last())
        }
    }

    @Test
    fun startPayNewSendsWeChatTheGivenDataAndFailsWhereWeChatCannotTakeIt() {
        // timestamp is a JSON number here. The assertion below shows it reaches WeChat as the
        // string "1700000000".
        val data = """{"appid":"a","partnerid":"p","prepayid":"wx1","package":"Sign=WXPay","noncestr":"n","timestamp":1700000000,"sign":"S"}"""
        PayManager.startPayNew(PayType.WECHAT, activity, data, listener)
        // Without WeChat installed, sendReq fails and the failure is reported before startPayNew
        // returns, so no waiting is needed.
        assertEquals(listOf(PayManager.PAY_FAILED), results)
        FakeWeChat.install()
        PayManager.startPayNew(PayType.WECHAT, activity, data, listener)
        val sent = sentToWeChat()
        assertEquals("wx1", sent.getStringExtra("_wxapi_payreq_prepayid"))
        assertEquals("1700000000", sent.getStringExtra("_wxapi_payreq_timestamp"))
        assertEquals("S", sent.getStringExtra("_wxapi_payreq_sign"))
        try {
            // Pay data lacking its fields makes the JSON read throw, and the JSONException comes
            // out of startPayNew instead of reaching the listener.
            PayManager.startPayNew(PayType.WECHAT, activity, "{}", listener)
            throw AssertionError("pay data without fields was taken")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun anOrderServerThatIsDownGivesPayFailed() {
        PayManager.startPay(PayType.WECHAT, "u1", activity, 6.0, "Gems", DOWN, listener)
        // The failed order request is reported through the main looper, so the test waits for it.
        FakeWeChat.waitFor { results.isNotEmpty() }
        assertEquals(listOf(PayManager.PAY_FAILED), results)
    }

    @Test
    fun checkWeChatInstallAsksTheSdk() {
        // Before install the SDK finds no WeChat package. After FakeWeChat.install it does.
        assertFalse(PayManager.checkWeChatInstall(activity))
        FakeWeChat.install()
        assertTrue(PayManager.checkWeChatInstall(activity))
    }

    @Test
    fun startPayNewPaysAnAlipayOrderWithPayTask() {
        PayManager.startPayNew(PayType.ALIPAY, activity, "app_id=1&biz_content=%7B%7D&method=alipay.trade.app.pay&sign=x", listener)
        // PayTask runs on a worker thread and its status is posted back, hence the wait.
        FakeWeChat.waitFor { results.isNotEmpty() }
        // No Alipay app and no network here: PayTask answers 4000.
        assertEquals(listOf(PayManager.PAY_FAILED), results)
    }

    /**
     * CHOOSE starts PayActivity instead of paying, passing the price along. The test builds the
     * activity from that intent and checks its popup only after giving it window focus.
     */
    private fun openChooser(): PayActivity {
        PayManager.startPay(PayType.CHOOSE, "u1", activity, 6.0, "Gems", url("wxpay"), listener)
        val intent = FakeWeChat.nextStarted()!!
        assertEquals(6.0, intent.getDoubleExtra("price", 0.0), 0.0)
        val controller = Robolectric.buildActivity(PayActivity::class.java, intent).setup()
        controller.windowFocusChanged(true)
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        return controller.get()
    }

    /**
     * Clicks a view inside the most recently shown popup, which is the chooser's.
     */
    private fun click(id: Int) =
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()

    /**
     * The popup closes at once, but the activity finishes only after 200 ms of main-looper time.
     */
    private fun finishesAfterTheAnimation(chooser: PayActivity) {
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun theChooserPaysWithWeChatStaysOpenOnCancelAndFinishesOnSuccess() {
        FakeWeChat.install()
        val chooser = openChooser()
        click(R.id.pay_wechat)
        // The progress bar shows while the WeChat answer is pending.
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.pay_pb).visibility)
        sentToWeChat()
        answerPay(-2)
        assertEquals(listOf(PayManager.PAY_CANCEL), results)
        // On cancel the chooser stays open and hides its progress bar, so the user can try again,
        // as the second click does.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        assertEquals(View.GONE, chooser.findViewById<View>(R.id.pay_pb).visibility)
        click(R.id.pay_wechat)
        sentToWeChat()
        answerPay(0)
        assertEquals(PayManager.PAY_SUCCESS, results.last())
        finishesAfterTheAnimation(chooser)
    }

    @Test
    fun theChooserPaysWithAlipayFromTheOrderServerAndFailsWhenItIsDown() {
        // AliPay.orderUrl is a shared setting, so each pass sets it before opening the chooser.
        for (orderUrl in listOf(url("alipay"), DOWN)) {
            results.clear()
            AliPay.orderUrl = orderUrl
            val chooser = openChooser()
            click(R.id.pay_ali)
            FakeWeChat.waitFor { results.isNotEmpty() }
            // Both cases fail: with the live server PayTask finds no Alipay app or network, and
            // with DOWN the order never arrives.
            assertEquals(listOf(PayManager.PAY_FAILED), results)
            finishesAfterTheAnimation(chooser)
        }
    }

    @Test
    fun theChooserClosesOnItsCloseButtonAndOnAnyKey() {
        var chooser = openChooser()
        click(R.id.pay_close)
        finishesAfterTheAnimation(chooser)
        chooser = openChooser()
        // onKeyDown consumes even a volume key and closes the chooser.
        assertTrue(chooser.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        finishesAfterTheAnimation(chooser)
    }
}
