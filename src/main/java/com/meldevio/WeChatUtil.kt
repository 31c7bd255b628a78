package com.meldevio

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends pay and login requests to WeChat and keeps the listeners that the wxapi activities report
 * WeChat's answers to.
 */
object WeChatUtil {
    /** The app id of every WeChat request and answer. */
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    var onPayResult: OnPayResultListener? = null
    var logInListener: OnLogInResultListener? = null

    @JvmStatic
    fun logE(tag: String = "WeChatUtil", msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun isWxAppInstall(context: Context): Boolean {
        return api(context).isWXAppInstalled
    }

    internal fun api(context: Context) = WXAPIFactory.createWXAPI(context, APP_ID, false)

    /**
     * Asks WeChat for a login; WXEntryActivity reports the answer to the listener.
     */
    @JvmStatic
    fun weChatLogIn(context: Context, listener: OnLogInResultListener) {
        logInListener = listener
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        api(context).sendReq(req)
    }

    /**
     * Sends WeChat the pay data (JSON with appid, partnerid, prepayid, package, noncestr,
     * timestamp and sign); WXPayEntryActivity reports WeChat's answer to the listener.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun weChatPayStart(activity: Activity, data: String, listener: OnPayResultListener) {
        val json = JSONObject(data)
        val req = PayReq()
        req.appId = json.getString("appid")
        req.partnerId = json.getString("partnerid")
        req.prepayId = json.getString("prepayid")
        req.packageValue = json.getString("package")
        req.nonceStr = json.getString("noncestr")
        req.timeStamp = json.getString("timestamp")
        req.sign = json.getString("sign")
        onPayResult = listener
        if (!api(activity).sendReq(req)) {
            logE(msg = "WeChat did not take the pay request")
            listener.onPayResult(BaseResp.ErrCode.ERR_SENT_FAILED)
        }
    }

    /**
     * Asks the order server at url for this order's pay data, then pays it as weChatPayStart does.
     */
    @JvmStatic
    fun weChatPay(activity: Activity, userId: String, content: String, price: Double, url: String,
                  listener: OnPayResultListener) {
        requestOrder(url, userId, content, price.toString()) { data ->
            try {
                weChatPayStart(activity, data ?: throw JSONException("no pay data"), listener)
            } catch (e: JSONException) {
                logE(msg = "bad pay data: " + e.message)
                listener.onPayResult(BaseResp.ErrCode.ERR_COMM)
            }
        }
    }

    /**
     * Posts the order to the server off the main thread and hands its answer, or null when the
     * request failed, to onAnswer on the main thread.
     */
    internal fun requestOrder(url: String, userId: String, content: String, price: String,
                              onAnswer: (String?) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val answer = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val form = "user_id=" + URLEncoder.encode(userId, "UTF-8") +
                        "&content=" + URLEncoder.encode(content, "UTF-8") +
                        "&price=" + URLEncoder.encode(price, "UTF-8")
                connection.outputStream.use { it.write(form.toByteArray()) }
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else null
            } catch (e: Exception) {
                logE(msg = "order request failed: " + e.message)
                null
            }
            handler.post { onAnswer(answer) }
        }.start()
    }
}
