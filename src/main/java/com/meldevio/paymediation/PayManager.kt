/*
 * Serves as the app's single payment entry point. startPay and startPayNew store the caller's
 * OnPayResult, then either open PayActivity as a chooser or call a provider directly. Results from
 * all these paths go through disposePayResult, which turns WeChat or Alipay codes into
 * PAY_SUCCESS, PAY_FAILED or PAY_CANCEL and calls the stored listener. Only one listener is held
 * at a time, so each start call replaces the previous one, and any result that arrives later goes
 * to the latest listener.
 */
package com.meldevio.paymediation

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.meldevio.OnPayResultListener
import com.meldevio.WeChatUtil
import com.meldevio.alipay.AliPay
import com.tencent.mm.opensdk.modelbase.BaseResp

import kotlin.jvm.JvmStatic

import org.json.JSONException

object PayManager{
    /**
     * Replaced by every startPay and startPayNew call and read by disposePayResult.
     */
    private var onPayResult: OnPayResult? = null
    /**
     * The three normalized codes that callers receive from onPayResultListener.
     */
    const val PAY_SUCCESS = 0
    const val PAY_FAILED = 1
    const val PAY_CANCEL = 2

    @JvmStatic
    @JvmOverloads
    fun startPay(payType: PayType = PayType.ALIPAY, userId: String, activity: Activity,  price:Double, content: String, url:String = "https://pay.example/api/wxpay", onPayResult: OnPayResult?) {
        this.onPayResult = onPayResult
        when(payType){
            PayType.CHOOSE -> {
                activity.startActivity(Intent(activity, PayActivity::class.java).putExtra("user_id", userId)
                    .putExtra("price", price).putExtra("content", content).putExtra("url", url))
            }
            else -> {
                WeChatUtil.weChatPay(activity, userId ,content, price, url, object : OnPayResultListener {
                    override fun onPayResult(resultCode: Int) {
                        disposePayResult(PayType.WECHAT, resultCode)
                    }
                })
            }
        }
    }

    /**
     * 开始支付(新接口)
     * @param activity 当前页面activity
     * @param data 支付数据
     */
    @JvmStatic
    @JvmOverloads
    @Throws(JSONException::class)
    fun startPayNew(payType: PayType = PayType.ALIPAY, activity: Activity, data: String, onPayResult: OnPayResult?) {
        // data is passed unchanged to the chosen provider. For CHOOSE, the listener is stored and
        // nothing is started.
        this.onPayResult = onPayResult
        when(payType){
            PayType.WECHAT -> {
                WeChatUtil.weChatPayStart(activity, data, object : OnPayResultListener {
                    override fun onPayResult(resultCode: Int) {
                        disposePayResult(PayType.WECHAT, resultCode)
                    }
                })
            }
            PayType.ALIPAY -> {
                AliPay.aliPay(activity, data, object : AliPay.OnPayResultListener{
                    override fun onPayResult(resultCode: Int) {
                        disposePayResult(PayType.ALIPAY, resultCode)
                    }

                })
            }
            else -> {

            }
        }
    }

    /**
     * 发生支付结果
     * @param payType 支付类型
     * @param resultCode 支付结果，
     */
    internal fun disposePayResult(payType: PayType, resultCode: Int) {
        // If no listener is stored, the mapped result is dropped.
        val result = convertResultCode(payType, resultCode)
        onPayResult?.onPayResultListener(result)
    }

    /**
     * 检测是否安装微信
     * @return true已安装 false未安装
     */
    @JvmStatic
    fun checkWeChatInstall(context: Context):Boolean{
        return WeChatUtil.isWxAppInstall(context)
    }

    private fun convertResultCode(payType: PayType, resultCode: Int):Int{
        // Starts as PAY_FAILED, so any type other than ALIPAY or WECHAT, such as CHOOSE, yields 1.
        // For example, Alipay 9000 gives 0, and WeChat ERR_USER_CANCEL gives 2.
        var result = PAY_FAILED
        when(payType){
            PayType.ALIPAY -> {
                when(resultCode){
                    9000 ->{//支付成功
                        result = PAY_SUCCESS
                    }
                    6001 ->{//支付取消
                        result = PAY_CANCEL
                    }
                    else -> {//其他错误支付失败
                        result = PAY_FAILED
                    }
                }
            }
            PayType.WECHAT -> {
                when(resultCode){
                    BaseResp.ErrCode.ERR_OK ->{//支付成功
                        result = PAY_SUCCESS
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL ->{//支付取消
                        result = PAY_CANCEL
                    }
                    else -> {//其他错误支付失败
                        result = PAY_FAILED
                    }
                }
            }
            else -> {}
        }
        return result
    }
}
