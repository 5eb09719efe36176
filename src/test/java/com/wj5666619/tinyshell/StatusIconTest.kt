/*
 * Reachability dots and card icons, against HTTP servers on 127.0.0.1.
 */
package com.wj5666619.tinyshell

import android.os.Looper
import android.view.View
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusIconTest {
    /**
     * The status dot's tooltip carries the text of the last reachability check for that card.
     */
    private fun MainActivity.tip(name: String) = row(name).findViewById<View>(R.id.statusDot).tooltipText.toString()

    @Test
    fun statusDotsFromTheFirstCheck_theButton_andTheTicker() {
        // The /ok handler reads this variable on every request, so the test can change its answer
        // between checks.
        var okCode = 200
        // The routes cover one case each: /nohead refuses HEAD with 405 but answers GET with 200,
        // /loop redirects to itself, and /nowhere sends a 302 with no Location.
        val server = serve(
            "/ok" to { it.reply(okCode) },
            "/login" to { it.reply(401) },
            "/missing" to { it.reply(404) },
            "/moved" to { it.reply(302, headers = arrayOf("Location" to "/ok")) },
            "/nohead" to { it.reply(if (it.requestMethod == "HEAD") 405 else 200) },
            "/forbidden" to { it.reply(403) },
            "/loop" to { it.reply(301, headers = arrayOf("Location" to "/loop")) },
            "/nowhere" to { it.reply(302) },
        )
        try {
            val base = server.base
            // Local has only a bundled path, so it gets no dot; Closed points where nothing
            // listens.
            writeTools(Triple("1", "Ok", "$base/ok"), Triple("2", "Login", "$base/login"), Triple("3", "Missing", "$base/missing"),
                Triple("4", "Moved", "$base/moved"), Triple("5", "NoHead", "$base/nohead"), Triple("6", "Closed", "$CLOSED/x"), Triple("7", "Local", "tools/a.html"),
                Triple("8", "Forbidden", "$base/forbidden"), Triple("9", "Loop", "$base/loop"), Triple("10", "Nowhere", "$base/nowhere"))
            val activity = launch()
            // The first check starts at launch; statusBusy is a private field that flag() reads by
            // reflection.
            waitFor { !activity.flag("statusBusy") }
            assertTrue(activity.tip("Ok").startsWith("可访问 · HTTP 200"))
            assertEquals("需要登录或拒绝访问 · HTTP 401", activity.tip("Login"))
            // A 404 counts as unreachable and shows no HTTP code, while 401 and 403 keep their
            // codes.
            assertEquals("无法连接", activity.tip("Missing"))
            assertTrue(activity.tip("Moved").startsWith("可访问 · HTTP 200"))
            assertTrue(activity.tip("NoHead").startsWith("可访问 · HTTP 200"))
            assertTrue(activity.tip("Closed").startsWith("无法连接 · "))
            assertEquals("需要登录或拒绝访问 · HTTP 403", activity.tip("Forbidden"))
            // A redirect to itself and a redirect without a Location both end in the
            // too-many-redirects text.
            assertEquals("无法连接 · 重定向过多", activity.tip("Loop"))
            assertEquals("无法连接 · 重定向过多", activity.tip("Nowhere"))
            assertEquals(View.GONE, activity.row("Local").findViewById<View>(R.id.statusDot).visibility)

            // /ok now answers 500, and the button runs a fresh check that turns its dot to
            // unreachable.
            okCode = 500
            activity.findViewById<View>(R.id.btnStatus).performClick()
            waitFor { !activity.flag("statusBusy") }
            assertEquals("无法连接", activity.tip("Ok"))

            okCode = 200
            // Moving the main looper five minutes ahead fires the timed recheck, which picks up
            // the 200 again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            waitFor { !activity.flag("statusBusy") }
            assertTrue(activity.tip("Ok").startsWith("可访问"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun iconsFromADataUrl_theSitesFavicon_andALinkTag_elseTheMonogram() {
        // A blank 32×32 PNG written by ImageIO serves as the data URL, the favicon and the linked
        // icon.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // This /app page has no link tag, so its icon can only come from /favicon.ico.
        val favicon = serve("/favicon.ico" to { it.reply(200, png) }, "/app" to { it.reply(200, "<html></html>".toByteArray()) })
        // Here the page names its icon with a relative href given before rel, which has to be
        // resolved against the page's address.
        val linked = serve(
            "/app" to { it.reply(200, """<html><head><link href="/img/i.png" rel="icon"></head></html>""".toByteArray()) },
            "/img/i.png" to { it.reply(200, png) },
        )
        try {
            // Builds a minimal card: id and name equal, plus the given fields. Only Data has an
            // icon field, and Plain has neither a url nor an icon.
            fun card(id: String, vararg fields: Pair<String, String>) = JSONObject().put("id", id).put("name", id).apply { fields.forEach { (k, v) -> put(k, v) } }
            toolsFile().writeText(JSONObject().put("tools", JSONArray()
                .put(card("Data", "path" to "tools/a.html", "icon" to "data:image/png;base64," + Base64.getEncoder().encodeToString(png)))
                .put(card("Favicon", "url" to "${favicon.base}/app"))
                .put(card("Linked", "url" to "${linked.base}/app"))
                .put(card("Plain", "path" to "tools/b.html"))).toString())
            val activity = launch()
            fun shown(name: String) = activity.row(name).findViewById<View>(R.id.iconImage).visibility == View.VISIBLE
            // The favicon comes after two https:// tries that time out against this plain-HTTP server.
            waitFor(seconds = 40) { shown("Data") && shown("Favicon") && shown("Linked") }
            assertEquals(View.GONE, activity.row("Favicon").findViewById<View>(R.id.monogram).visibility)
            // With no icon source, Plain shows its monogram and keeps the image view hidden.
            assertEquals(View.VISIBLE, activity.row("Plain").findViewById<View>(R.id.monogram).visibility)
            assertEquals(View.GONE, activity.row("Plain").findViewById<View>(R.id.iconImage).visibility)
        } finally {
            favicon.stop(0)
            linked.stop(0)
        }
    }
}
