/*
 * Resolves a bitmap for a Tool by trying an ordered chain of sources on a three-thread pool and
 * delivering the result on the main thread. load first checks an in-memory LRU keyed by the tool's
 * first candidate and a process-wide set of sources that already failed. Otherwise the worker
 * tries the declared icon and well-known site paths, then icons named in the page's link tags,
 * then a public favicon service. Every source passes through findBitmap, which dispatches by
 * scheme to data-URL, remote (with a disk cache) or asset reads, and decoding downsamples each
 * side toward 144 pixels.
 */
package com.wj5666619.tinyshell

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Loads tool icons on a background pool and caches them in memory and on disk. */
object ToolIconLoader {

    /**
     * Connect and read timeouts in milliseconds that configure sets on every HTTP connection.
     */
    private const val CONNECT_MS = 3_500
    private const val READ_MS = 5_000
    /**
     * Byte caps handed to readLimited: up to 512 KiB of a page is scanned for link tags and up to
     * 1 MiB of an icon is kept; longer bodies are truncated, not rejected.
     */
    private const val MAX_HTML_BYTES = 512 * 1024
    private const val MAX_ICON_BYTES = 1024 * 1024
    /**
     * LRU budget in bytes, measured by Bitmap.byteCount; a 144x144 ARGB_8888 icon costs 144*144*4
     * = 82,944 bytes, so about 150 such icons fit.
     */
    private const val MAX_MEMORY_BYTES = 12 * 1024 * 1024
    private const val MAX_RAW_SIDE = 144
    private const val MAX_CANDIDATES = 6

    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Sources that produced no bitmap; nothing here removes entries, so a source that fails once
     * is skipped for the rest of the process.
     */
    private val failed = Collections.synchronizedSet(LinkedHashSet<String>())

    private val memory = object : LruCache<String, Bitmap>(MAX_MEMORY_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * onDone runs synchronously on the caller's thread for a cache hit, no candidates or a failed
     * first candidate; otherwise it is posted to the main thread once the worker finishes.
     */
    fun load(context: Context, tool: Tool, onDone: (Bitmap?) -> Unit) {
        val candidates = iconCandidates(tool)
        if (candidates.isEmpty()) {
            onDone(null)
            return
        }

        // The first candidate is the cache identity for the whole tool, so a later call hits
        // memory even when the bitmap came from a fallback source.
        val key = candidates.first()
        memory[key]?.let { onDone(it); return }
        if (key in failed) {
            onDone(null)
            return
        }

        // The worker captures only the application context, so no Activity is held while network
        // reads run.
        val appContext = context.applicationContext
        executor.execute {
            var found: Bitmap? = null
            // The source the bitmap actually came from; also cached under its own key.
            var source = key
            // Stage one follows iconCandidates order; each miss is added to failed so later loads
            // skip it.
            for (candidate in iconCandidates(tool)) {
                if (candidate in failed) continue
                val bitmap = findBitmap(appContext, candidate)
                if (bitmap != null) {
                    found = bitmap
                    source = candidate
                    break
                }
                failed.add(candidate)
            }

            // Stage two, online tools only: fetch the page and try the icons its link tags
            // declare.
            if (found == null && tool.isOnline) {
                for (candidate in discoverIcons(tool.url)) {
                    if (candidate in failed) continue
                    val bitmap = findBitmap(appContext, candidate)
                    if (bitmap != null) {
                        found = bitmap
                        source = candidate
                        break
                    }
                    failed.add(candidate)
                }
            }

            // Stage three asks the favicon service for a 64-pixel icon by host.
            if (found == null && tool.isOnline) {
                val host = runCatching { Uri.parse(tool.url).host }.getOrNull()
                if (host != null) {
                    val service = "https://www.google.com/s2/favicons?domain=$host&sz=64"
                    if (service !in failed) {
                        val bitmap = findBitmap(appContext, service)
                        if (bitmap != null) {
                            found = bitmap
                            source = service
                        } else {
                            failed.add(service)
                        }
                    }
                }
            }

            val result = found
            if (result != null) {
                memory.put(key, result)
                // Caching under the actual source as well lets another tool whose first candidate
                // is that same source hit memory.
                if (source != key) memory.put(source, result)
            }
            // Posted even when result is null, so every worker run ends with exactly one callback.
            main.post { onDone(result) }
        }
    }

    private fun iconCandidates(tool: Tool): List<String> {
        val seen = LinkedHashSet<String>()
        val direct = tool.icon.trim()
        if (isSupportedIcon(direct)) seen.add(direct)
        if (tool.isOnline) {
            val authority = runCatching { Uri.parse(tool.url).authority }.getOrNull()
            if (!authority.isNullOrBlank()) {
                seen.add("https://$authority/apple-touch-icon.png")
                seen.add("https://$authority/favicon.ico")
                if (tool.url.startsWith("http://")) {
                    seen.add("http://$authority/apple-touch-icon.png")
                    seen.add("http://$authority/favicon.ico")
                }
            }
        }
        return seen.toList()
    }

    /**
     * Any failure to download the page or parse its URL gives an empty list; apple-touch entries
     * precede other icon links, and after de-duplication at most MAX_CANDIDATES remain.
     */
    private fun discoverIcons(pageUrl: String): List<String> {
        val page = runCatching { downloadText(pageUrl) }.getOrNull() ?: return emptyList()
        val base = runCatching { URI(pageUrl) }.getOrNull() ?: return emptyList()
        val primary = ArrayList<String>()
        val fallback = ArrayList<String>()
        val tags = Regex("""(?is)<link\b[^>]*>""").findAll(page)
        for (tagMatch in tags) {
            val tag = tagMatch.value
            val rel = attr(tag, "rel")?.lowercase().orEmpty()
            val href = attr(tag, "href").orEmpty()
            if (rel.isBlank() || href.isBlank()) continue
            if ("icon" !in rel) continue
            if (href.startsWith("data:", ignoreCase = true)) continue
            // Relative hrefs such as "/img/i.png" resolve against the page URL; one that cannot
            // resolve is skipped.
            val resolved = runCatching { base.resolve(href).toString() }.getOrNull() ?: continue
            if ("apple-touch" in rel) primary.add(resolved) else fallback.add(resolved)
        }
        return (primary + fallback).distinct().take(MAX_CANDIDATES)
    }

    /**
     * Returns the first quoted value of the attribute, trimmed; an unquoted value yields null.
     */
    private fun attr(tag: String, name: String): String? {
        val pattern = Regex("""(?i)\b$name\s*=\s*["']([^"']+)["']""")
        return pattern.find(tag)?.groups?.get(1)?.value?.trim()
    }

    /**
     * Relative names with a dot and no scheme, such as "icons/tool.png", are accepted and later
     * read from assets under webapp/; filesystem-absolute and drive-letter paths are rejected.
     */
    private fun isSupportedIcon(value: String): Boolean = when {
        value.isBlank() -> false
        value.startsWith("http://") || value.startsWith("https://") -> true
        value.startsWith("data:image/") -> true
        value.startsWith("file:///android_asset/") -> true
        value.startsWith("/") || Regex("^[A-Za-z]:\\\\").containsMatchIn(value) -> false
        "." in value && "://" !in value -> true
        else -> false
    }

    /**
     * Any exception from reading or decoding becomes null, so one bad source never aborts the
     * candidate loops in load.
     */
    private fun findBitmap(context: Context, source: String): Bitmap? =
        runCatching { readBitmap(context, source) }.getOrNull()

    private fun readBitmap(context: Context, source: String): Bitmap? = when {
        source.startsWith("data:image/") -> decodeDataUrl(source)
        source.startsWith("http://") || source.startsWith("https://") -> readRemote(context, source)
        source.startsWith("file:///android_asset/") -> {
            val path = source.removePrefix("file:///android_asset/")
            context.assets.open(path.trimStart('/')).use { decodeBytes(it.readBytes()) }
        }
        else -> context.assets.open("webapp/${source.trimStart('/')}").use {
            decodeBytes(it.readBytes())
        }
    }

    /**
     * A cached file that fails to decode falls through to a fresh download; bytes are stored only
     * after they decode, and a failed write is ignored since the bitmap is already in hand.
     */
    private fun readRemote(context: Context, url: String): Bitmap? {
        val cached = diskFile(context, url)
        if (cached.isFile) decodeBytes(cached.readBytes())?.let { return it }
        val bytes = download(url) ?: return null
        val bitmap = decodeBytes(bytes) ?: return null
        runCatching {
            cached.parentFile?.mkdirs()
            cached.writeBytes(bytes)
        }
        return bitmap
    }

    /**
     * The name is the 64-character lowercase hex SHA-256 of the URL, giving every URL a
     * fixed-length, filesystem-safe file under filesDir/icon-cache.
     */
    private fun diskFile(context: Context, url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(File(context.filesDir, "icon-cache"), name)
    }

    /**
     * Non-2xx responses give null; the body is decoded as UTF-8 whatever charset the server
     * declares, and the connection is always disconnected.
     */
    private fun downloadText(url: String): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            configure(connection, "text/html,application/xhtml+xml")
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use {
                String(readLimited(it, MAX_HTML_BYTES), Charsets.UTF_8)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same status handling as downloadText, for image bodies capped at MAX_ICON_BYTES.
     */
    private fun download(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            configure(connection, "image/*,*/*;q=0.8")
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { readLimited(it, MAX_ICON_BYTES) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Must run before responseCode is read, because reading it sends the request.
     */
    private fun configure(connection: HttpURLConnection, accept: String) {
        connection.connectTimeout = CONNECT_MS
        connection.readTimeout = READ_MS
        connection.instanceFollowRedirects = true
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36 TinyShell/0.6"
        )
        connection.setRequestProperty("Accept", accept)
    }

    /**
     * With limit 20,000 and full 8,192-byte reads, the third read raises total to 24,576, so the
     * loop stops and returns 16,384 bytes; the result never exceeds limit.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        var total = 0
        while (true) {
            val got = input.read(buffer)
            if (got <= 0) break
            total += got
            if (total > limit) break
            output.write(buffer, 0, got)
        }
        return output.toByteArray()
    }

    /**
     * Only base64 payloads are decoded: the text before the first comma must contain ";base64",
     * otherwise or with no comma the result is null.
     */
    private fun decodeDataUrl(source: String): Bitmap? {
        val comma = source.indexOf(',')
        if (comma < 0) return null
        val header = source.substring(0, comma)
        if (!header.contains(";base64", ignoreCase = true)) return null
        val bytes = runCatching {
            Base64.decode(source.substring(comma + 1), Base64.DEFAULT)
        }.getOrNull() ?: return null
        return decodeBytes(bytes)
    }

    /**
     * A first pass reads only dimensions; a non-positive side means the bytes are not a decodable
     * image. For 512x512 the sample goes 1, 2 (256 still above 144), then 4, decoding at 128x128.
     */
    private fun decodeBytes(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        while (bounds.outWidth / sample > MAX_RAW_SIDE || bounds.outHeight / sample > MAX_RAW_SIDE) {
            sample *= 2
        }
        val decode = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decode)
    }
}
