package com.meldevio.alipay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.meldevio.WeChatUtil

/**
 * Pays a signed order string with the Alipay SDK and reports its resultStatus (9000 success,
 * 6001 cancel, anything else a failure).
 */
object AliPay {
    /** Where the server form of aliPay asks for the order string. */
    @JvmStatic
    var orderUrl = "https://pay.example/api/alipay"

    /** resultStatus for a network error, given when the order server can't be reached. */
    private const val NETWORK_ERROR = 6002

    interface OnPayResultListener {
        fun onPayResult(resultCode: Int)
    }

    @JvmStatic
    fun aliPay(activity: Activity, data: String, listener: OnPayResultListener) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val result = PayTask(activity).payV2(data, true)
            val status = result["resultStatus"]?.toIntOrNull() ?: NETWORK_ERROR
            handler.post { listener.onPayResult(status) }
        }.start()
    }

    /**
     * Asks the order server for the order string of this user, price and content, then pays it.
     */
    @JvmStatic
    fun aliPay(activity: Activity, userId: String, price: String, content: String,
               listener: OnPayResultListener) {
        WeChatUtil.requestOrder(orderUrl, userId, content, price) { data ->
            if (data == null) listener.onPayResult(NETWORK_ERROR) else aliPay(activity, data, listener)
        }
    }
}
