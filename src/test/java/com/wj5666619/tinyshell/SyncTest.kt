/*
 * WebDAV sync: the settings dialog and syncing against the real WebDAV server that
 * .ci/webdav.sh starts (http://127.0.0.1:8091/dav/, tiny / shell), and the retry on 412 against a
 * server of the test's own.
 */
package com.wj5666619.tinyshell

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * A random file name on the shared WebDAV server keeps each test's data apart from every other
     * run.
     */
    private val remote = "http://127.0.0.1:8091/dav/${UUID.randomUUID()}.json"

    /**
     * Sends one raw request to the test's remote file with Basic auth for tiny:shell, fails the
     * test on anything outside 2xx, and returns the response body.
     */
    private fun dav(method: String, body: String? = null): String {
        val conn = URL(remote).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("tiny:shell".toByteArray()))
        if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toByteArray()) } }
        assertTrue(conn.responseCode in 200..299)
        return conn.inputStream.use { String(it.readBytes()) }.also {
            // Apache gives a weak ETag, which If-Match never matches, within a second of a change.
            if (body != null) Thread.sleep(1100)
        }
    }

    /**
     * Reads the remote file and indexes its cards by id, tombstones included.
     */
    private fun remoteTools(): Map<String, JSONObject> =
        JSONObject(dav("GET")).getJSONArray("tools").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.associateBy { it.getString("id") }

    /** Opens the sync dialog from the main screen and fills the fields that are given. */
    private fun MainActivity.syncDialog(url: String? = null, user: String? = null, password: String? = null): android.app.Dialog {
        // Opening the dialog needs the looper drained before ShadowDialog can find it.
        findViewById<View>(R.id.btnSync).performClick()
        idle()
        val dialog = latestDialog()
        url?.let { dialog.findViewById<TextInputEditText>(R.id.syncUrl).setText(it) }
        user?.let { dialog.findViewById<TextInputEditText>(R.id.syncUser).setText(it) }
        password?.let { dialog.findViewById<TextInputEditText>(R.id.syncPassword).setText(it) }
        return dialog
    }

    /**
     * Runs the sync, waits until the private syncRunning flag clears, and joins the alert's title
     * and message with a full-width colon. The expected texts repeat the title because the message
     * starts with the same words.
     */
    private fun MainActivity.syncNow(dialog: android.app.Dialog): String {
        dialog.findViewById<View>(R.id.btnSyncNow).performClick()
        waitFor { !flag("syncRunning") }
        return latestAlert().title() + "：" + latestAlert().message()
    }

    @Test
    fun settingsDialogChecksTheUrl_savesTheConfig_andKeepsThePasswordEncrypted() {
        val activity = launch()
        var dialog = activity.syncDialog()
        // Reads from whatever dialog the variable holds at call time, so after the reassignment
        // further down it looks at the reopened dialog.
        fun field(id: Int) = dialog.findViewById<TextInputEditText>(id)
        val error = dialog.findViewById<TextView>(R.id.syncError)
        // An empty URL gives an error in the dialog's error text and does not close the dialog.
        dialog.findViewById<View>(R.id.btnSyncSave).performClick()
        assertEquals("先填写 WebDAV 文件地址", error.text)
        field(R.id.syncUrl).setText("ftp://dav.example/tools.json")
        dialog.findViewById<View>(R.id.btnSyncSave).performClick()
        assertEquals("同步地址必须是 http:// 或 https://", error.text)
        assertTrue(dialog.isShowing)

        // The URL is padded with spaces; the reopened dialog shows it trimmed.
        field(R.id.syncUrl).setText(" $remote ")
        field(R.id.syncUser).setText("tiny")
        field(R.id.syncPassword).setText("secret-pass")
        dialog.findViewById<View>(R.id.btnSyncSave).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("已配置 WebDAV · 尚未同步", activity.findViewById<TextView>(R.id.syncStatus).text)
        // The bytes are read as ISO-8859-1 so every byte maps to one character, which lets a plain
        // substring search scan the ciphertext for the password.
        val stored = File(app().filesDir, "sync-secret.bin").readBytes()
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("secret-pass"))
        // SecretStore decrypts back to the password with the keystore stub that launch()
        // installed.
        assertEquals("secret-pass", SecretStore(app()).load())

        dialog = activity.syncDialog()
        assertEquals(remote, field(R.id.syncUrl).text.toString())
        assertEquals("tiny", field(R.id.syncUser).text.toString())
        // On reopening, the password field stays empty; its hint says that leaving it blank keeps
        // the saved one.
        assertEquals("留空保持已保存的密码", field(R.id.syncPassword).hint)
        dialog.findViewById<View>(R.id.btnSyncClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun firstSyncTakesTheRemoteCopy_thenMergesASecondDevicesChangesBothWays_andReportsA401() {
        writeTools(Triple("a", "Alpha", "tools/a.html"), Triple("b", "Beta", "tools/b.html"), Triple("c", "Gamma", "tools/c.html"))
        // The remote file holds an older copy of Alpha and a tombstone past 30 days.
        val old = Instant.now().minus(40, ChronoUnit.DAYS).toString()
        // The remote file holds an older Alpha named Remote A and a tombstone "gone", both dated
        // 40 days back.
        dav("PUT", """{"tools":[{"id":"a","name":"Remote A","path":"tools/a.html","updatedAt":"$old"},{"id":"gone","name":"Gone","deleted":true,"updatedAt":"$old"}]}""")
        val activity = launch()
        // The first sync counts one update, and the local file then holds "Remote A", which the
        // rename further down relies on. The old tombstone is gone from the remote afterwards.
        assertEquals("同步完成：同步完成：新增 0，更新 1，删除 0", activity.syncNow(activity.syncDialog(remote, "tiny", "shell")))
        assertEquals(setOf("a", "b", "c"), remoteTools().keys)
        // The app's own upload just changed the remote file, so this waits out the same one-second
        // weak-ETag window as dav() does.
        Thread.sleep(1100)

        // Another device adds Delta, renames Beta and deletes Gamma; this one renames Alpha.
        val now = Instant.now().toString()
        val pkg = JSONObject(dav("GET"))
        val cards = pkg.getJSONArray("tools")
        for (i in 0 until cards.length()) cards.getJSONObject(i).let {
            when (it.getString("id")) {
                "b" -> it.put("name", "Beta 2").put("updatedAt", now)
                "c" -> it.put("deleted", true).put("updatedAt", now)
            }
        }
        cards.put(JSONObject().put("id", "d").put("name", "Delta").put("path", "tools/d.html").put("updatedAt", now))
        dav("PUT", pkg.toString())
        // Renames Alpha locally and moves the first updatedAt in the file to now. This relies on
        // the app writing JSON with a space after the colon and on Alpha's stamp coming first, so
        // that the local Alpha is newer than the remote one.
        toolsFile().writeText(toolsFile().readText().replace("\"Remote A\"", "\"Alpha local\"").replaceFirst(Regex("\"updatedAt\": \"[^\"]+\""), "\"updatedAt\": \"${Instant.now()}\""))

        // Trace: Delta is added, Beta's remote rename is an update, and Gamma's remote tombstone
        // is a deletion; Alpha's newer local rename goes up to the remote.
        assertEquals("同步完成：同步完成：新增 1，更新 1，删除 1", activity.syncNow(activity.syncDialog()))
        assertEquals(listOf("Alpha local", "Beta 2", "Delta"), activity.names())
        val after = remoteTools()
        assertEquals("Alpha local", after.getValue("a").getString("name"))
        // The deleted Gamma stays on the remote as a tombstone, not as a missing entry.
        assertTrue(after.getValue("c").getBoolean("deleted"))
        assertTrue(activity.findViewById<TextView>(R.id.syncStatus).text.startsWith("已配置 WebDAV · 上次 "))

        // The saved URL and user are kept and only the password changes, so the server's 401
        // produces the authentication message.
        assertEquals("同步失败：WebDAV 认证失败，请检查用户名和密码", activity.syncNow(activity.syncDialog(password = "wrong")))
    }

    @Test
    fun sync_retriesWhenTheFileChangedBetweenReadAndWrite() {
        val ifMatch = mutableListOf<String?>()
        var conflicts = 1
        val server = serve("/tools.json" to { exchange ->
            if (exchange.requestMethod == "GET") {
                // The ETag counts the uploads seen so far: "v0" before any PUT, "v1" after the
                // first, so each If-Match shows which read it came from.
                exchange.reply(200, """{"tools":[]}""".toByteArray(), "ETag" to "\"v${ifMatch.size}\"")
            } else {
                ifMatch += exchange.requestHeaders.getFirst("If-Match")
                // The post-decrement answers 412 while the count is still positive: with conflicts
                // = 1 the first PUT gets 412 and the second gets 204.
                exchange.reply(if (conflicts-- > 0) 412 else 204)
            }
        })
        try {
            writeTools(Triple("a", "Alpha", "tools/a.html"))
            // The SyncManager here is built without launch(), so the keystore stub is installed by
            // hand.
            AndroidKeyStoreStub.install()
            val manager = SyncManager(app(), ToolRepository(app()))
            manager.saveConfig("${server.base}/tools.json", "tiny", "pw")
            assertEquals(0, manager.sync().added)
            // Two uploads, each carrying the ETag of a fresh read, show that a 412 leads to
            // reading the file again before retrying.
            assertEquals(listOf("\"v0\"", "\"v1\""), ifMatch)

            // Three 412 answers in a row are enough for sync() to give up with the retry message,
            // before it would reach a 204.
            conflicts = 3
            val failure = runCatching { manager.sync() }.exceptionOrNull()
            assertEquals("WebDAV 文件正在被其他设备修改，已重试 3 次，请稍后再试", failure?.message)
        } finally {
            server.stop(0)
        }
    }
}
