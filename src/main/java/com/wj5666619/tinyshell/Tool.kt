/*
 * Models one launcher tool that opens either a web URL or a page bundled under the app's webapp
 * assets, and converts it to and from JSON. fromJson cleans its input: it trims strings, caps
 * lengths, normalises the colour, and fills in a missing id or timestamp. Any key it does not
 * recognise goes into extra as a JSON string. toJson writes those extra keys first and then lays
 * the known fields over them, so unrecognised keys survive a read and write.
 */
package com.wj5666619.tinyshell

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

data class Tool(
    var id: String,
    var name: String,
    var description: String = "",
    var icon: String = "",
    var url: String = "",
    var path: String = "",
    var color: String = "#4F9BFF",
    var partition: String = "",
    var updatedAt: String = "",
    var deleted: Boolean = false,
    var extra: String = "{}",
) {
    val isLocal: Boolean get() = path.isNotBlank()
    val isOnline: Boolean get() = url.startsWith("https://") || url.startsWith("http://")
    val target: String
        get() = when {
            isOnline -> url
            isLocal -> "file:///android_asset/webapp/" + path.trimStart('/')
            else -> ""
        }
    /**
     * Uses the same order as target: URL first, then the bundled path, then a not-configured
     * label.
     */
    val subtitle: String get() = if (isOnline) url else if (isLocal) "内置页面 · $path" else "未配置地址"

    /**
     * Compares only the fields a user edits, so id, partition, updatedAt, deleted and extra do not
     * count.
     */
    fun contentEquals(other: Tool): Boolean = name == other.name &&
        description == other.description && icon == other.icon && url == other.url &&
        path == other.path && color == other.color

    fun toJson(): JSONObject = JSONObject().apply {
        // Unknown fields kept in extra are copied first; an unparsable extra is ignored
        runCatching { JSONObject(extra) }.getOrNull()?.let { parsed ->
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, parsed.opt(key))
            }
        }
        put("id", id); put("name", name); put("description", description)
        // Removing the key also drops an "icon" copied in from extra when the field is blank; url
        // and path below follow the same rule.
        if (icon.isNotBlank()) put("icon", icon) else remove("icon")
        // A blank partition is written as the tool's id.
        put("color", color); put("partition", partition.ifBlank { id})
        put("updatedAt", updatedAt); put("deleted", deleted)
        if (url.isNotBlank()) put("url", url) else remove("url")
        if (path.isNotBlank()) put("path", path) else remove("path")
    }

    companion object {
        /**
         * These keys are kept out of extra by fromJson.
         */
        private val knownFields = linkedSetOf(
            "id", "name", "description", "icon", "url", "path", "color",
            "partition", "updatedAt", "deleted",
        )

        fun now(): String = Instant.now().toString()
        /**
         * "#4f9bff" becomes "#4F9BFF"; "#FFF", "4F9BFF" or an empty string fall back to the
         * default colour.
         */
        fun normalizeColor(value: String): String =
            if (value.matches(Regex("#[0-9a-fA-F]{6}"))) value.uppercase() else "#4F9BFF"

        fun fromJson(json: JSONObject): Tool {
            val extra = JSONObject()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key !in knownFields) extra.put(key, json.opt(key))
            }
            // optString yields "" for absent keys; e.g. a 50-character name is cut to 40, a blank
            // one gets the placeholder name, and a missing id gets a random UUID.
            return Tool(
                id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
                name = json.optString("name").trim().take(40).ifBlank { "未命名工具" },
                description = json.optString("description").trim().take(160),
                icon = json.optString("icon").trim(),
                url = json.optString("url").trim(),
                path = json.optString("path").trim(),
                color = normalizeColor(json.optString("color")),
                partition = json.optString("partition").trim(),
                updatedAt = json.optString("updatedAt").ifBlank { now() },
                deleted = json.optBoolean("deleted", false),
                extra = extra.takeIf { it.length() > 0 }?.toString() ?: "{}",
            )
        }
    }
}
