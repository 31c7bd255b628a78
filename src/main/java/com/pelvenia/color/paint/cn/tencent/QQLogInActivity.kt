/*
 * Runs a QQ sign-in and returns the outcome through QQUtil.disposeResult, which is followed by
 * closing this activity. onCreate clears any earlier session and starts login with baseListener.
 * The SDK reports back through onActivityResult, which passes each result to baseListener until
 * the login token has been parsed and to userInfoListener after that, as chosen by isGetUserInfo.
 * With a valid session, unionInfoListener first stores unionid and then requests the profile,
 * which userInfoListener packs into a JSON string. Success, cancel and SDK errors all end in
 * disposeResult.
 */
package com.pelvenia.color.paint.cn.tencent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import com.tencent.connect.UnionInfo
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlin.text.Charsets
import org.json.JSONObject

class QQLogInActivity : Activity() {

    private lateinit var mTencent: Tencent
    private val QQID = "YOUR_QQ_APP_ID"
    /**
     * Set to true once the login response is being parsed, so that later activity results go to
     * userInfoListener instead of baseListener.
     */
    private var isGetUserInfo = false
    /**
     * Filled only by unionInfoListener; when the union id request is skipped it stays empty and is
     * sent as an empty string.
     */
    private var unionid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTencent = Tencent.createInstance(QQID, this);
        // Clears any earlier session before asking the user to sign in again.
        mTencent.logout(this)
        mTencent.login(this,"all",baseListener)
    }

    /**
     * Base64-encodes the string's bytes without line breaks, then swaps '/', '+' and '=' for '|',
     * '_' and '@'; for example "ab?" encodes to "YWI/", which becomes "YWI|".
     */
    private fun base64Encode(str: String): String {
        var temp: String = Base64.encode(str.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8);
        temp = temp.replace("/", "|").replace("+", "_").replace("=", "@");
        return temp
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null intent is reported as "error" and closes the activity without passing anything to
        // the SDK.
        if (data == null) {
            disposeResult("error","","")
            return
        }
        if(isGetUserInfo) {
            Tencent.onActivityResultData(requestCode,resultCode,data,userInfoListener)
        } else {
            Tencent.onActivityResultData(requestCode,resultCode,data,baseListener)
        }
    }

    /**
     * Every listener path ends here, handing the result code, open id and user-info JSON to QQUtil
     * before closing.
     */
    private fun disposeResult(res:String,openId: String,userInfo:String) {
        QQUtil.disposeResult(res,openId,userInfo)
        finish()
    }

    private var baseListener: BaseListener = object : BaseListener() {
        override fun onComplete(response: Any?) {
            try {
                isGetUserInfo = true
                val json: JSONObject = JSONObject(response.toString())
                // getString throws if a key is missing, and the catch reports this as "error1".
                val access_token = json.getString("access_token")
                val expires_in = json.getString("expires_in")
                val openId = json.getString("openid")
                // Stores the token and openid on the Tencent instance, so the qqToken given to
                // UnionInfo or UserInfo carries them.
                mTencent.setAccessToken(access_token, expires_in)
                mTencent.openId = openId

                // With a valid session the union id is fetched first, and its listener then
                // requests the profile; otherwise the profile is requested directly and unionid
                // stays empty.
                if(mTencent.isSessionValid){
                    var info : UnionInfo = UnionInfo(this@QQLogInActivity, mTencent.qqToken)
                    info.getUnionId(unionInfoListener)
                }else {
                    val userInfo: UserInfo =
                        UserInfo(this@QQLogInActivity, mTencent.qqToken)
                    userInfo.getUserInfo(userInfoListener)
                }
            } catch (e: Exception) {
                //失败
                disposeResult("error1","","")
            }
        }
    }

    private var userInfoListener : BaseListener = object : BaseListener() {
        override fun onComplete(response: Any?) {
            try {
                if (response == null) {
                    disposeResult("error2","","")
                    return
                }

                val json: JSONObject = JSONObject(response.toString())
                val  jsonObject: JSONObject = JSONObject()
                val nickname =
                    if (json.has("nickname")) json.getString("nickname") else ""
                // Prefers figureurl_qq_2 and falls back to figureurl_qq_1 when the first is
                // missing or empty.
                var figureUrl2 =
                    if (json.has("figureurl_qq_2")) json.getString("figureurl_qq_2") else ""

                if(TextUtils.isEmpty(figureUrl2) && json.has("figureurl_qq_1")){
                    figureUrl2 = json.getString("figureurl_qq_1")
                }
                val province =
                    if (json.has("province")) json.getString("province") else ""
                val city =
                    if (json.has("city")) json.getString("city") else ""
                // gender_type defaults to 0 when absent.
                val gender =
                    if (json.has("gender_type")) json.getInt("gender_type") else 0

                // Only the nickname goes through base64Encode; the other fields are sent as
                // received.
                jsonObject.put("pt","qq")
                jsonObject.put("openid",mTencent.openId)
                jsonObject.put("Nickname",base64Encode(nickname))
                jsonObject.put("AvatarURL",figureUrl2)
                jsonObject.put("Province",province)
                jsonObject.put("City",city)
                jsonObject.put("Gender",gender)
                jsonObject.put("unionid",unionid)
                disposeResult("success",mTencent.openId,jsonObject.toString())
            } catch (e: Exception) {
                //失败
                disposeResult("error3","","")
            }
        }
    }

    private var unionInfoListener : BaseListener = object : BaseListener() {
        override fun onComplete(response: Any?) {
            try {
                if (response == null) {
                    disposeResult("error2","","")
                    return
                }

                val json: JSONObject = JSONObject(response.toString())
                // getString throws when unionid is absent, which reports "error3" and skips the
                // profile request.
                unionid = json.getString("unionid")

                val userInfo = UserInfo(this@QQLogInActivity, mTencent.qqToken)
                userInfo.getUserInfo(userInfoListener)
            } catch (e: Exception) {
                disposeResult("error3","","")
            }
        }
    }

    /**
     * Shared defaults for the three listeners: a cancel reports "cancel", an SDK error reports
     * "error", and onComplete does nothing unless overridden.
     */
    open inner class BaseListener : IUiListener {
        override fun onComplete(response: Any?) {}

        override fun onCancel() {
            disposeResult("cancel","","")
        }

        override fun onError(uiError: UiError?) {
            //失败
            disposeResult("error","","")
        }
    }

}
