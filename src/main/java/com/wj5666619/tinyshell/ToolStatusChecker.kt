/*
 * Checks online tools concurrently over HTTP and reports each result on the main thread. check
 * hands every tool to a four-thread pool, where probe runs and posts onResult(id, status) to the
 * main looper. Results arrive in completion order, not list order. check returns at once, and
 * shutdown lets queued probes finish while refusing new ones. The ms field covers all redirects
 * and any GET retry.
 */
package com.wj5666619.tinyshell

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ToolStatusChecker {

    private const val TIMEOUT_MS = 10000
    private val main = Handler(Looper.getMainLooper())

    fun check(tools: List<Tool>, onResult: (String, ToolStatus) -> Unit) {
        val online = tools.filter { it.isOnline }
        if (online.isEmpty()) return
        // Each call creates its own pool, so overlapping calls run separately.
        val pool = Executors.newFixedThreadPool(4)
        for (tool in online) {
            pool.execute {
                val status = probe(tool.url)
                main.post { onResult(tool.id, status) }
            }
        }
        pool.shutdown()
    }

    private fun probe(url: String): ToolStatus {
        val start = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        try {
            var targetUrl = URL(url)
            var redirects = 0
            // Redirects are followed by hand with HEAD, at most five times. A relative Location is
            // resolved against the current URL.
            while (redirects < 5) {
                conn?.disconnect()
                conn = (targetUrl.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    instanceFollowRedirects = false
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("User-Agent", "TinyShellAndroid/0.9.0")
                }
                val code = conn.responseCode

                when {
                    code in 300..399 -> {
                        val location = conn.getHeaderField("Location") ?: ""
                        // A redirect without a Location ends the loop and reports the
                        // too-many-redirects status.
                        if (location.isBlank()) break
                        targetUrl = URL(targetUrl, location)
                        redirects++
                    }
                    // The retry uses GET and lets the connection follow redirects itself. It gives
                    // one final result with the same mapping.
                    code == 403 || code == 405 || code == 501 -> {
                        // HEAD blocked - try GET as last resort
                        conn.disconnect()
                        conn = (targetUrl.openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            instanceFollowRedirects = true
                            connectTimeout = TIMEOUT_MS
                            readTimeout = TIMEOUT_MS
                            setRequestProperty("User-Agent", "TinyShellAndroid/0.9.0")
                        }
                        val getCode = conn.responseCode
                        return ToolStatus(when {
                            getCode in 200..399 -> "ok"
                            getCode == 401 || getCode == 403 -> "auth"
                            else -> "down"
                        }, getCode, System.currentTimeMillis() - start)
                    }
                    else -> {
                        // Any 2xx or 3xx code counts as ok, 401 and 403 as auth, and everything
                        // else, for example 404 or 500, as down.
                        return ToolStatus(when {
                            code in 200..399 -> "ok"
                            code == 401 || code == 403 -> "auth"
                            else -> "down"
                        }, code, System.currentTimeMillis() - start)
                    }
                }
            }
            // This is reached after five redirects or on a blank Location, with code 0.
            return ToolStatus("down", 0, System.currentTimeMillis() - start, "重定向过多")
        } catch (error: Exception) {
            // A malformed URL, a timeout or a DNS failure gives down with the exception message.
            return ToolStatus("down", 0, System.currentTimeMillis() - start, error.message ?: "")
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }
}
