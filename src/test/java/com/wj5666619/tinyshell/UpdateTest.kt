/*
 * Self-update against update manifests and mirrors served on 127.0.0.1: the check, the
 * download and install, and the version comparison they rest on.
 */
package com.wj5666619.tinyshell

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The package bytes are only hashed and compared, never installed or parsed.
     */
    private val apk = "a new TinyShell package".toByteArray()
    /**
     * Lowercase hex SHA-256, in the form the manifest's sha256 field carries.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var manifest = ""
    /**
     * /bad.apk adds one to every byte, so it has the right size but the wrong hash.
     */
    private val server = serve(
        "/latest.json" to { it.reply(200, manifest.toByteArray()) },
        "/good.apk" to { it.reply(200, apk) },
        "/bad.apk" to { it.reply(200, apk.map { b -> (b + 1).toByte() }.toByteArray()) },
    )

    /**
     * Writes the manifest that /latest.json serves. Mirror names become a downloadUrls array:
     * manifest("1.0.2", "missing.apk") appends ,"downloadUrls":["<base>/missing.apk"] after the
     * notes.
     */
    private fun manifest(version: String, vararg mirrors: String) {
        val urls = if (mirrors.isEmpty()) "" else mirrors.joinToString(",", ",\"downloadUrls\":[", "]") { "\"${server.base}/$it\"" }
        manifest = """{"version":"$version","url":"${server.base}/good.apk","sha256":"$sha256","size":${apk.size},"notes":"修复"$urls}"""
    }

    /**
     * launch() sets this property only when it is unset, so these URLs, separated by "|", are the
     * manifests the app tries.
     */
    private fun useManifests(vararg urls: String) = System.setProperty("tinyshell.updateUrls", urls.joinToString("|"))

    /**
     * Stops this test's server and clears the property, so the next test's launch() falls back to
     * CLOSED.
     */
    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("tinyshell.updateUrls")
    }

    @Test
    fun silentCheckShowsANewVersionOnce_theButtonShowsItAgain_upToDate_andFailures() {
        manifest("1.0.1")
        // The first manifest URL has nothing listening, so the check falls through to the second
        // one.
        useManifests("$CLOSED/latest.json", "${server.base}/latest.json")
        launch()
        assertEquals("发现新版本 1.0.1", latestAlert().title())
        latestAlert().click(DialogInterface.BUTTON_NEGATIVE)
        val shown = ShadowDialog.getShownDialogs().size
        val activity = launch()
        // A second launch shows no new dialog: the silent check offers a given version only once.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        val button = activity.findViewById<TextView>(R.id.btnUpdate)
        button.performClick()
        assertEquals("检查中…", button.text)
        waitFor { !activity.flag("updateBusy") }
        assertEquals("检查更新", button.text)
        assertEquals("发现新版本 1.0.1", latestAlert().title())
        latestAlert().click(DialogInterface.BUTTON_NEGATIVE)

        // A manifest equal to the installed 1.0.0 gives only the up-to-date toast, with no dialog.
        manifest("1.0.0")
        button.performClick()
        waitFor { !activity.flag("updateBusy") }
        assertEquals("已是最新版本 v1.0.0", ShadowToast.getTextOfLatestToast())

        // When every manifest fails, the alert lists each URL that was tried, with the HTTP code
        // on an indented line below it.
        useManifests("$CLOSED/latest.json", "${server.base}/missing.json")
        button.performClick()
        waitFor { !activity.flag("updateBusy") }
        assertEquals("检查更新失败", latestAlert().title())
        assertTrue(latestAlert().message().contains("$CLOSED/latest.json"))
        assertTrue(latestAlert().message().contains("${server.base}/missing.json\n  HTTP 404"))
    }

    @Test
    fun downloadsFromTheNextMirrorWhenOneFails_thenInstallsAfterThePermissionPrompt() {
        // Mirrors in order: a 404, then a hash mismatch, then the good file, which is the one
        // kept.
        manifest("1.0.2", "missing.apk", "bad.apk", "good.apk")
        useManifests("${server.base}/latest.json")
        val activity = launch()
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        waitFor { !activity.flag("updateBusy") }
        assertEquals("下载完成", latestAlert().title())
        val file = File(app().cacheDir, "updates/tinyshell-1.0.2.apk")
        assertTrue(file.readBytes().contentEquals(apk))

        // Without permission to install packages, the first try opens the unknown-sources settings
        // for this package and shows a prompt.
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.tinyshell", settings.dataString)
        assertEquals("需要安装权限", latestAlert().title())

        // With the permission granted, the prompt's positive button starts the installer with a
        // FileProvider content URI and read permission.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        latestAlert().click(DialogInterface.BUTTON_POSITIVE)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.example.tinyshell.fileprovider/updates/tinyshell-1.0.2.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun versionComparison_onlyANewerVersionCounts_andAnInvalidManifestIsAFailedAttempt() {
        useManifests("${server.base}/latest.json")
        val manager = UpdateManager(app())
        // Relative to 1.0.0, none of these counts as newer: "1.0" is equal, "0.10.0" compares 10
        // as a number, and a leading v is ignored. The first argument of assertNull is only the
        // failure message.
        for (older in listOf("1.0", "0.10.0", "v0.9.9")) {
            manifest(older)
            assertNull(older, manager.check())
        }
        for (newer in listOf("v1.1", "1.0.0.1", "1.10.0")) {
            manifest(newer)
            assertEquals(newer, manager.check()?.version)
        }
        // This manifest has no sha256 field. The check throws UpdateCheckException with one
        // attempt, and that attempt names the manifest URL.
        manifest = """{"version":"2.0.0","url":"${server.base}/good.apk","size":1}"""
        val failure = runCatching { manager.check() }.exceptionOrNull() as UpdateCheckException
        assertEquals(1, failure.attempts.size)
        assertTrue(failure.attempts[0].startsWith("${server.base}/latest.json"))
    }}
