/*
 * Shared by the tests: starts MainActivity, writes tools.json, serves pages on 127.0.0.1 and reads
 * the dialogs that the app shows.
 */
package com.wj5666619.tinyshell

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** An address where nothing listens. */
const val CLOSED = "http://127.0.0.1:9"

fun app() = RuntimeEnvironment.getApplication()

fun toolsFile() = File(app().filesDir, "tools.json")

/** Cards as [id, name, target] with an address (http) or a bundled path. */
fun writeTools(vararg cards: Triple<String, String, String>) {
    val array = JSONArray()
    cards.forEach { (id, name, target) ->
        val card = JSONObject().put("id", id).put("name", name).put("updatedAt", Instant.now().toString())
        if (target.startsWith("http", ignoreCase = true)) card.put("url", target) else if (target.isNotEmpty()) card.put("path", target)
        array.put(card)
    }
    toolsFile().writeText(JSONObject().put("tools", array).toString())
}

fun savedTools(): List<JSONObject> = JSONObject(toolsFile().readText()).getJSONArray("tools").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

/** Starts MainActivity as the launcher does and waits for its silent update check. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
    if (System.getProperty("tinyshell.updateUrls") == null) System.setProperty("tinyshell.updateUrls", "$CLOSED/latest.json")
    AndroidKeyStoreStub.install()
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity = controller.get()
    controllers[activity] = controller
    waitFor { !activity.flag("updateBusy") }
    return activity
}

private val controllers = java.util.WeakHashMap<MainActivity, ActivityController<MainActivity>>()

/** Leaves the main screen and comes back to it, as returning from a tool screen does. */
fun MainActivity.comeBack() {
    controllers.getValue(this).pause().stop().restart().start().resume()
    idle()
}

fun MainActivity.flag(name: String): Boolean =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(this)

/** Runs the main looper until the condition holds. */
fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in $seconds s")
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.toolList)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun MainActivity.row(name: String): View = rows().first { it.findViewById<TextView>(R.id.name).text == name }

fun MainActivity.names(): List<String> = rows().map { it.findViewById<TextView>(R.id.name).text.toString() }

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.title(): String = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()

fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    idle()
}

fun AlertDialog.pick(position: Int) {
    listView.performItemClick(null, position, position.toLong())
    idle()
}

/** An HTTP server on 127.0.0.1 with one handler per path. */
fun serve(vararg routes: Pair<String, (HttpExchange) -> Unit>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        routes.forEach { (path, handler) -> createContext(path) { exchange -> exchange.use { handler(it) } } }
        // Its own threads, so that a stalled request (the icon loader's https:// tries) holds up no other.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

val HttpServer.base: String get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    if (requestMethod == "HEAD" || body.isEmpty()) sendResponseHeaders(code, -1)
    else { sendResponseHeaders(code, body.size.toLong()); responseBody.write(body) }
}
