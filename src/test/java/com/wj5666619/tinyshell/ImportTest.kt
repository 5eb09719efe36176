/*
 * Cards that arrive by QR code or by share and tinyshell:// links.
 */
package com.wj5666619.tinyshell

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /** Taps the scan button and returns [raw] as the scanner activity would. */
    private fun MainActivity.scan(raw: String) {
        findViewById<android.view.View>(R.id.btnScan).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", request.intent.component!!.className)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, raw))
        idle()
    }

    @Test
    fun qrCodeAddsOrUpdatesACard_andOtherCodesAreRefused() {
        writeTools(Triple("a", "Alpha", "https://alpha.example/"))
        val activity = launch()
        activity.scan("""{"type":"tinyshell.tool","url":"https://new.example/app","name":"New","description":"from PC","color":"#00ff00"}""")
        assertEquals("添加到手机", latestAlert().title())
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已添加「New」", ShadowToast.getTextOfLatestToast())
        val added = savedTools().first { it.getString("name") == "New" }
        assertEquals("https://new.example/app", added.getString("url"))

        activity.scan("""{"type":"tinyshell.tool","url":"https://ALPHA.example/","name":"Alpha 2","description":"changed"}""")
        assertEquals("更新已有卡片", latestAlert().title())
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Alpha 2", "New"), activity.names())
        assertEquals("changed", savedTools().first { it.getString("id") == "a" }.getString("description"))

        activity.scan("hello")
        assertEquals("这不是小壳的工具二维码", ShadowToast.getTextOfLatestToast())
        activity.scan("""{"type":"tinyshell.tool","url":"ftp://x.example"}""")
        assertEquals("二维码里没有可用的网页地址", ShadowToast.getTextOfLatestToast())
        assertEquals(2, savedTools().size)
    }

    @Test
    fun sharedTextLinksAndJsonOfferToAddACard_orToOpenTheCardWithThatAddress() {
        writeTools(Triple("a", "Alpha", "https://alpha.example/"))
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "看看这个 https://shared.example/page 很好用"))
        System.setProperty("tinyshell.updateUrls", "$CLOSED/latest.json")
        val activity = controller.setup().get()
        idle()
        assertEquals("从手机分享添加", latestAlert().title())
        assertEquals("shared.example\nhttps://shared.example/page", latestAlert().message())
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tinyshell://add?url=https%3A%2F%2Flink.example%2F&name=Linked")))
        idle()
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)

        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, """{"url":"https://json.example/","name":"Json"}"""))
        idle()
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Alpha", "shared.example", "Linked", "Json"), activity.names())
        assertEquals("从手机分享添加", savedTools().last().getString("description"))

        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://alpha.example/"))
        idle()
        assertEquals("已经在卡片里", latestAlert().title())
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("a", shadowOf(activity).nextStartedActivity.getStringExtra("tool_id"))
        assertEquals(4, savedTools().size)
    }
}
