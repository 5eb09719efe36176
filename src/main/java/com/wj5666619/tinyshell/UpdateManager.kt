/*
 * Checks for, downloads and installs new versions of the app. check reads the update manifests in
 * order and uses the first valid one; download tries the package's addresses in order and keeps
 * only a file whose size and SHA-256 match the manifest; install hands the file to the system
 * installer through the FileProvider, or opens the unknown-apps setting when that is not allowed.
 */
package com.wj5666619.tinyshell

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class UpdateManager(private val context: Context) {

    /**
     * Null when the first valid manifest is not newer than this build. A manifest that can't be
     * read or is invalid adds its address and the reason to the attempts listed when none works.
     */
    fun check(): UpdateInfo? {
        val attempts = mutableListOf<String>()
        for (address in manifestUrls()) {
            val info = runCatching { parse(JSONObject(String(fetch(address), Charsets.UTF_8))) }
                .onFailure { attempts += "$address\n  ${it.message ?: it.javaClass.simpleName}" }
                .getOrNull() ?: continue
            return info.takeIf { isNewer(it.version, BuildConfig.VERSION_NAME) }
        }
        throw UpdateCheckException(attempts)
    }

    fun download(info: UpdateInfo): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "tinyshell-${info.version}.apk")
        val problems = mutableListOf<String>()
        for (address in info.downloadUrls) {
            val problem = runCatching {
                apk.writeBytes(fetch(address))
                when {
                    apk.length() != info.size -> "大小不符：${apk.length()} / ${info.size} 字节"
                    !sha256(apk).equals(info.sha256, ignoreCase = true) -> "SHA-256 校验不符"
                    else -> null
                }
            }.getOrElse { it.message ?: it.javaClass.simpleName }
            if (problem == null) return apk
            apk.delete()
            problems += "$address\n  $problem"
        }
        throw IOException("所有下载地址都失败了：\n\n${problems.joinToString("\n")}")
    }

    /**
     * Throws a message containing "未知应用", which MainActivity looks for to offer a retry.
     */
    fun install(apk: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            throw IllegalStateException("请在系统设置里允许小壳安装未知应用，然后点「再次安装」。")
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun parse(json: JSONObject): UpdateInfo {
        val version = json.getString("version").trim()
        val url = json.getString("url").trim()
        val sha256 = json.getString("sha256").trim()
        val size = json.getLong("size")
        require(version.isNotBlank() && url.startsWith("http") && sha256.matches(Regex("[0-9a-fA-F]{64}")) && size > 0) {
            "更新清单缺少有效的 version、url、sha256 或 size"
        }
        val notes = json.optString("notes")
        val mirrors = json.optJSONArray("downloadUrls")?.let { array -> (0 until array.length()).map { array.getString(it) } }
        return if (mirrors.isNullOrEmpty()) UpdateInfo(version, url, sha256, size, notes)
            else UpdateInfo(version, url, sha256, size, notes, mirrors)
    }

    /**
     * Compares dot-separated numbers: "1.10.0" is newer than "1.9.2", and "1.0" equals "1.0.0".
     */
    private fun isNewer(candidate: String, current: String): Boolean {
        val a = versionParts(candidate)
        val b = versionParts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun versionParts(version: String): List<Int> =
        version.trimStart('v', 'V').split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    private fun fetch(address: String): ByteArray {
        val conn = URL(address).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * The update manifest addresses: BuildConfig.UPDATE_URLS, or the '|'-separated list in the
         * system property tinyshell.updateUrls, which points tests and local runs at a server of
         * their own.
         */
        fun manifestUrls(): List<String> =
            (System.getProperty("tinyshell.updateUrls") ?: BuildConfig.UPDATE_URLS)
                .split('|').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
