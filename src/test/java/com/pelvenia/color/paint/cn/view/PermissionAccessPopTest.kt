/*
 * Shows PermissionAccessPop on a plain activity and exercises every control. It checks that its
 * two linked titles open web pages, that allow and reject reach the caller's listener, and that
 * the compliance icon opens a HeguiPop that its close button dismisses. A second test reads
 * channel names from the manifest meta-data.
 */
package com.pelvenia.color.paint.cn.view

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.pelvenia.color.paint.cn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionAccessPopTest {
    @Test
    fun theLinksOpenTheBrowserAllowAndRejectReachTheCallerAndTheCompliancePopupCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clicks = mutableListOf<String>()
        val pop = PermissionAccessPop(activity)
        pop.setClickListener(object : PermissionAccessPop.IPermissionAccessListener {
            override fun onClickAllow() { clicks.add("allow") }
            override fun onClickReject() { clicks.add("reject") }
        })
        pop.showAtLocation(activity.window.decorView, Gravity.NO_GRAVITY, 0, 0)
        val view = pop.contentView
        val text = view.findViewById<TextView>(R.id.tv_content).text as Spanned
        // Sorting by start offset puts the links in text order, whatever order getSpans returns
        // them in.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《隐私政策》", "《服务协议》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        for ((link, page) in links.zip(listOf("privacy-policy", "service-policy"))) {
            link.onClick(view)
            // The shadow records the browser intent each link click starts.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("http://cdn.publisher.example/app/$page.html", intent.dataString)
        }
        val allow = view.findViewById<View>(R.id.btn_allow)
        allow.performClick()
        // After one press allow stops being clickable, and the clicks list still holds a single
        // allow.
        assertFalse(allow.isClickable)
        view.findViewById<View>(R.id.tv_reject).performClick()
        assertEquals(listOf("allow", "reject"), clicks)
        view.findViewById<View>(R.id.iv_hegui).performClick()
        // The compliance popup is expected to be the newest popup window shown.
        val hegui = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(hegui is HeguiPop && hegui.isShowing)
        hegui.contentView.findViewById<View>(R.id.iv_close).performClick()
        assertFalse(hegui.isShowing)
    }

    @Test
    fun getChannelNameReadsTheManifestMetaData() {
        val context = RuntimeEnvironment.getApplication()
        // "official" must come from the CHANNEL meta-data of the test manifest. A key that is
        // absent gives null instead of an exception.
        assertEquals("official", PermissionAccessPop.getChannelName(context, "CHANNEL"))
        assertNull(PermissionAccessPop.getChannelName(context, "NO_SUCH_KEY"))
    }
}
