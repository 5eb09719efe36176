/*
 * Synchronizes the tool list held by ToolRepository with one JSON file on a WebDAV server, using a
 * GET followed by a conditional PUT. sync() reads the config and the stored password, then fetches
 * the remote package and its ETag. It merges that package with the local list, using the
 * last-synced snapshot in sync-state.json to spot a first sync, and uploads the result with
 * If-Match. Only after a 2xx PUT does it back up and save the list locally, rewrite the snapshot
 * and stamp lastSyncAt. Config, snapshot and password live apart: two JSON files in filesDir and
 * SecretStore.
 */
package com.wj5666619.tinyshell

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.Base64

class SyncManager(context: Context, private val repo: ToolRepository) {
    private val configFile = File(context.filesDir, "sync-config.json")
    private val stateFile = File(context.filesDir, "sync-state.json")
    private val secret = SecretStore(context)
    /**
     * Deleted tools whose updatedAt lies more than this many whole days before now are dropped by
     * merge.
     */
    private val tombstoneDays = 30L

    /**
     * etag is the raw ETag response header, or null when the server sends none.
     */
    data class HttpResponse(val code: Int, val body: String, val etag: String?)
    data class RemotePackage(val schema: String, val deviceId: String, val updatedAt: String, val tools: List<Tool>) {
        companion object {
            /**
             * A missing "tools" key counts as empty, array entries that are not objects are
             * skipped, and absent string fields become empty through optString.
             */
            fun fromJson(json: JSONObject): RemotePackage {
                val array = json.optJSONArray("tools") ?: JSONArray()
                val tools = buildList {
                    for (i in 0 until array.length()) {
                        array.optJSONObject(i)?.let { add(Tool.fromJson(it)) }
                    }
                }
                // schema is read back as a string, so the numeric 2 written by buildPackage
                // returns as "2".
                return RemotePackage(json.optString("schema"), json.optString("deviceId"), json.optString("updatedAt"), tools)
            }
        }
    }

    fun hasPassword(): Boolean = secret.hasSecret()

    fun loadConfig(): SyncConfig {
        // Until a config file is written, each call generates a new random device id.
        if (!configFile.exists()) return SyncConfig(deviceId = newDeviceId())
        // Malformed or unreadable JSON falls back to a default config instead of throwing.
        return runCatching {
            val json = JSONObject(configFile.readText(Charsets.UTF_8))
            SyncConfig(
                url = json.optString("url"),
                user = json.optString("user"),
                deviceId = json.optString("deviceId").ifBlank { newDeviceId() },
                lastSyncAt = json.optString("lastSyncAt")
            )
        }.getOrElse { SyncConfig(deviceId = newDeviceId()) }
    }

    fun saveConfig(url: String, user: String, password: String) {
        val cleanUrl = url.trim()
        require(cleanUrl.startsWith("https://") || cleanUrl.startsWith("http://")) { "同步地址必须是 http:// 或 https://" }
        val current = loadConfig()
        // Keeps the existing device id so the id written into packages stays the same across
        // edits.
        val next = current.copy(url = cleanUrl, user = user.trim(), deviceId = current.deviceId.ifBlank { newDeviceId() })
        writeConfig(next)
        // A blank password leaves the stored secret as it is, so the URL and user can be changed
        // without typing the password again.
        if (password.isNotBlank()) secret.save(password)
    }

    fun sync(): SyncResult {
        val config = loadConfig()
        check(config.url.isNotBlank()) { "还没有配置 WebDAV 地址" }
        val password = secret.load().orEmpty()
        check(password.isNotBlank()) { "还没有保存 WebDAV 密码" }
        var lastEtag: String? = null
        // Each of the up to three rounds starts with a fresh GET, so the merge sees the latest
        // remote copy. Only a 412 moves on to the next round; success returns and any other error
        // throws.
        repeat(3) { attempt ->
            val remotePkg = fetchRemote(config, password, lastEtag)
            lastEtag = remotePkg.second
            val localList = repo.load()
            val lastSynced = loadState()
            // An empty snapshot counts as a first sync, in which merge prefers the remote copy of
            // every shared id. This covers a missing or unreadable state file and a list emptied
            // by purging.
            val firstSync = lastSynced.tools.isEmpty()
            val merged = merge(localList, remotePkg.first?.tools ?: emptyList(), lastSynced, firstSync)
            val payload = buildPackage(merged)
            // The ETag from the GET goes out as If-Match. When no remote file exists it is null,
            // and the PUT is sent without a condition.
            val put = request(config.url, "PUT", config.user, password, payload, lastEtag)
            // 412: the remote file changed since it was read, so fetch and merge again
            if (put.code == 412) {
                Log.i("TinyShell", "sync ETag changed, retry ${attempt + 1}")
                return@repeat
            }
            if (put.code !in 200..299) {
                if (put.code == 401) throw IllegalStateException("WebDAV 认证失败，请检查用户名和密码")
                throw IllegalStateException("同步失败：HTTP ${put.code}")
            }
            // Local writes happen only after the server has accepted the upload, so a failed PUT
            // leaves local data and the snapshot untouched.
            repo.backup()
            repo.save(merged)
            saveState(buildState(merged))
            config.lastSyncAt = Tool.now()
            writeConfig(config)
            // The counts compare only non-deleted tools. For example, before {a,b} and after
            // {a',c}, where a' differs from a, give added 1, updated 1 and removed 1.
            val visibleBefore = localList.filterNot { it.deleted }
            val visibleAfter = merged.filterNot { it.deleted }
            val added = visibleAfter.count { new -> visibleBefore.none { it.id == new.id } }
            val updated = visibleAfter.count { new -> visibleBefore.find { it.id == new.id }?.let { !it.contentEquals(new) } == true }
            val removed = visibleBefore.count { old -> visibleAfter.none { it.id == old.id } }
            return SyncResult(added, updated, removed, "同步完成：新增 $added，更新 $updated，删除 $removed")
        }
        // Reached only after three PUTs in a row answered 412.
        throw IllegalStateException("WebDAV 文件正在被其他设备修改，已重试 3 次，请稍后再试")
    }

    private fun fetchRemote(config: SyncConfig, password: String, ifNoneMatch: String?): Pair<RemotePackage?, String?> {
        val response = request(config.url, "GET", config.user, password, null, null)
        // A 404 means there is no remote file yet, and sync then merges against an empty remote
        // list.
        if (response.code == 404) return null to null
        if (response.code == 401) throw IllegalStateException("WebDAV 认证失败，请检查用户名和密码")
        if (response.code !in 200..299) throw IllegalStateException("读取同步文件失败：HTTP ${response.code}")
        // The body must parse as a JSON object, otherwise the JSONObject constructor throws out of
        // sync.
        return RemotePackage.fromJson(JSONObject(response.body)) to response.etag
    }

    private fun buildPackage(tools: List<Tool>): String {
        val cfg = loadConfig()
        val pkg = JSONObject().apply {
            put("schema", 2)
            put("deviceId", cfg.deviceId)
            put("updatedAt", Tool.now())
            put("tools", JSONArray().apply { tools.forEach { put(it.toJson()) } })
        }
        return pkg.toString(2)
    }

    /**
     * The snapshot keeps the merged list, including tombstones that survived purging.
     */
    private fun buildState(tools: List<Tool>): RemotePackage = RemotePackage("2", loadConfig().deviceId, Tool.now(), tools)

    private fun loadState(): RemotePackage {
        if (!stateFile.exists()) return RemotePackage("2", loadConfig().deviceId, "", emptyList())
        return runCatching { RemotePackage.fromJson(JSONObject(stateFile.readText(Charsets.UTF_8))) }
            .getOrElse { RemotePackage("2", loadConfig().deviceId, "", emptyList()) }
    }

    private fun saveState(pkg: RemotePackage) {
        val out = JSONObject().apply {
            put("schema", 2)
            put("deviceId", pkg.deviceId)
            put("updatedAt", Tool.now())
            put("tools", JSONArray().apply { pkg.tools.forEach { put(it.toJson()) } })
        }
        stateFile.writeText(out.toString(2), Charsets.UTF_8)
    }

    // The remote copy wins on a first sync or when it is at least as new; tombstones older than tombstoneDays are dropped.
    private fun merge(local: List<Tool>, remote: List<Tool>, base: RemotePackage, firstSync: Boolean): List<Tool> {
        val localMap = local.associateBy { it.id }
        val remoteMap = remote.associateBy { it.id }
        val result = linkedMapOf<String, Tool>()

        // Local ids come first in the result, in local order, and remote-only ids are appended
        // after them. On equal timestamps the remote copy wins.
        for (item in localMap.values) {
            val other = remoteMap[item.id]
            result[item.id] = when {
                other == null -> item
                firstSync -> other
                else -> if (timestamp(other.updatedAt) >= timestamp(item.updatedAt)) other else item
            }
        }
        for (item in remoteMap.values) result.putIfAbsent(item.id, item)

        val now = Instant.now()
        // toDays truncates, so a tombstone 30 days and 23 hours old is kept and one 31 days old is
        // dropped. An unparsable updatedAt maps to EPOCH, so such a tombstone is always purged.
        return result.values.filter { item ->
            !item.deleted || Duration.between(timestamp(item.updatedAt), now).toDays() <= tombstoneDays
        }
    }

    private fun timestamp(value: String): Instant = runCatching { Instant.parse(value) }.getOrDefault(Instant.EPOCH)
    /**
     * Yields 32 hex characters, the UUID with its hyphens removed.
     */
    private fun newDeviceId(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    private fun request(url: String, method: String, user: String, password: String, body: String?, ifMatch: String?): HttpResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "TinyShell-Android/0.6")
            // The Basic credentials are user and password joined by a colon, encoded as UTF-8 and
            // then Base64. The header is sent only when either one is non-blank.
            if (user.isNotBlank() || password.isNotBlank()) {
                val token = Base64.getEncoder().encodeToString("$user:$password".toByteArray(Charsets.UTF_8))
                conn.setRequestProperty("Authorization", "Basic $token")
            }
            ifMatch?.let { conn.setRequestProperty("If-Match", it) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toByteArray(Charsets.UTF_8)
                // Declaring the exact byte count sends a Content-Length header, so the connection
                // does not buffer the whole body itself.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; the body is then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            HttpResponse(code, text, conn.getHeaderField("ETag"))
        } finally {
            // Runs after the body has been read, and also when connecting or writing throws.
            conn.disconnect()
        }
    }

    /**
     * Rewrites the whole file with all four fields.
     */
    private fun writeConfig(config: SyncConfig) {
        configFile.writeText(JSONObject().apply {
            put("url", config.url)
            put("user", config.user)
            put("deviceId", config.deviceId)
            put("lastSyncAt", config.lastSyncAt)
        }.toString(2), Charsets.UTF_8)
    }
}
