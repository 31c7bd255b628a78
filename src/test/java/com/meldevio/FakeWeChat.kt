package com.meldevio

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Bundle
import android.os.Looper
import com.tencent.mm.opensdk.channel.a.b
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the WeChat app, which is absent here, and waits for work that ends on the main thread. */
object FakeWeChat {
    const val PACKAGE = "com.tencent.mm"

    /** Installs WeChat with the pay entry that the SDK sends pay requests to. */
    fun install() {
        val info = PackageInfo()
        info.packageName = PACKAGE
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = PACKAGE
        info.applicationInfo!!.metaData = Bundle()
        info.applicationInfo!!.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
            "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** The intent with which WeChat answers the activity with resp. */
    fun answer(activity: Class<*>, resp: BaseResp): Intent {
        val extras = Bundle()
        resp.toBundle(extras)
        val content = "weixin://sendresp"
        val sdkVersion = Build.VERSION.SDK_INT
        return Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras)
            .putExtra(ConstantsAPI.CONTENT, content)
            .putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
            .putExtra(ConstantsAPI.APP_PACKAGE, PACKAGE)
            .putExtra(ConstantsAPI.CHECK_SUM, b.a(content, sdkVersion, PACKAGE))
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }

    /** The next activity that the app started, as WeChat or the system would receive it. */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Runs the main looper until done holds, for at most 20 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
