/*
 * Stand-in for the phone's launcher and its storage, for the README's start command. It registers
 * the Android Keystore stand-in, points the update check at a server on 127.0.0.1 that serves a
 * manifest and an APK made for this run, restores the app's data kept from earlier starts
 * (target/device, or -Dtinyshell.device), starts MainActivity as the launcher's MAIN intent does,
 * prints what its first screen shows, and keeps the app's data for the next start.
 */
package com.wj5666619.tinyshell

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val data = RuntimeEnvironment.getApplication().filesDir.parentFile!!
        val device = File(System.getProperty("tinyshell.device") ?: "target/device")
        if (device.isDirectory) device.copyRecursively(data, overwrite = true)

        val apk = "TinyShell 1.0.1 package made for this run".toByteArray()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val checked = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/latest.json") { exchange ->
            val body = """{"version":"1.0.1","url":"$base/tinyshell-1.0.1.apk","sha256":"$sha256","size":${apk.size},"notes":"本次运行的更新包"}"""
                .toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            checked.countDown()
        }
        server.createContext("/tinyshell-1.0.1.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
        System.setProperty("tinyshell.updateUrls", "$base/latest.json")
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            checked.await(10, TimeUnit.SECONDS)
            repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

            println("==== 小壳 · 首屏 ====")
            println(activity.findViewById<TextView>(R.id.syncStatus).text)
            val list = activity.findViewById<RecyclerView>(R.id.toolList)
            val empty = activity.findViewById<TextView>(R.id.emptyView)
            if (empty.visibility == View.VISIBLE) println(empty.text)
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                println("· ${row.findViewById<TextView>(R.id.name).text} — ${row.findViewById<TextView>(R.id.subtitle).text}")
            }
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
                println("[对话框] ${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            }
            println("====================")
        } finally {
            server.stop(0)
        }
        device.mkdirs()
        data.copyRecursively(device, overwrite = true)
    }
}
