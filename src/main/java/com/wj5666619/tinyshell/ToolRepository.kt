/*
 * Keeps the tool list as JSON in app storage and seeds it from the bundled asset when no file
 * exists yet. load reads and parses the file, fills blank icons from the asset, drops expired
 * tombstones, and rewrites the file only when that changed something. add, update and delete
 * change the caller's list in place and then save the whole list. Deletes are soft: they set
 * deleted and a fresh updatedAt, so active hides the tool until normalize prunes it.
 */
package com.wj5666619.tinyshell

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ToolRepository(private val context: Context) {
    private val file = File(context.filesDir, "tools.json")

    // Deleted tools are kept as tombstones for this many days before being dropped.
    private val tombstoneDays = 30L

    fun load(): List<Tool> {
        if (!file.exists()) {
            val initial = parse(readAssets())
            save(initial)
            return initial
        }
        // A read failure gives null and skips to the asset fallback below without saving, so the
        // unreadable file is not overwritten here.
        val text = file.runCatching { readText(Charsets.UTF_8) }.getOrNull()
        if (text != null) {
            val local = runCatching { parse(text) }.getOrNull()
            if (local != null) {
                val normalized = normalize(withBundledIcons(local))
                // Data class equality compares the lists element by element, so this write happens
                // only if icons were filled, tombstones were dropped or timestamps were added.
                if (normalized != local) save(normalized)
                return normalized
            }
            // The file exists but cannot be parsed - corrupt, NOT a first run.
            runCatching { file.copyTo(File(context.filesDir, "tools.json.corrupt"), overwrite = true) }
            Log.w("TinyShell", "parse tools failed; damaged file kept as tools.json.corrupt")
        }
        // This fallback is returned unsaved. If the asset itself fails to parse, the exception
        // reaches the caller.
        return normalize(parse(readAssets()))
    }

    fun save(tools: List<Tool>) {
        // The JSON goes to a temp file and is synced before the rename replaces tools.json, so a
        // crash during the write leaves the old file whole.
        val tmp = File(context.filesDir, "tools.json.tmp")
        val json = JSONObject().put("tools", JSONArray().apply { tools.forEach { put(it.toJson()) } }).toString(2)
        tmp.outputStream().use {
            it.write(json.toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        // If the rename fails, the code falls back to a direct write, which gives no atomic
        // replace.
        if (!tmp.renameTo(file)) {
            file.writeText(json, Charsets.UTF_8)
            tmp.delete()
        }
    }

    /**
     * Tombstones and tools with a blank target are both left out.
     */
    fun active(tools: List<Tool>) = tools.filter { !it.deleted && it.target.isNotBlank() }

    fun add(tools: MutableList<Tool>, tool: Tool): Tool {
        // A blank id gets a random UUID and a given id is kept. Duplicate ids are not checked, and
        // a later update or delete acts on the first match only.
        val saved = tool
            .copy(
                id = tool.id.ifBlank { UUID.randomUUID().toString() },
                updatedAt = Tool.now(),
                deleted = false,
            )
        tools.add(saved)
        save(tools)
        return saved
    }

    fun update(tools: MutableList<Tool>, tool: Tool) {
        val index = tools.indexOfFirst { it.id == tool.id }
        if (index >= 0) {
            // An unknown id is a no-op with no save. A match is always undeleted.
            tools[index] = tool.copy(updatedAt = Tool.now(), deleted = false)
            save(tools)
        }
    }

    fun delete(tools: MutableList<Tool>, id: String) {
        val index = tools.indexOfFirst { it.id == id }
        if (index >= 0) {
            tools[index] = tools[index].copy(updatedAt = Tool.now(), deleted = true)
            save(tools)
        }
    }

    fun backup(): File? {
        if (!file.exists()) return null
        val backup = File(context.filesDir, "tools.json.bak")
        return runCatching { file.copyTo(backup, overwrite = true); backup }.getOrNull()
    }

    // Drops expired tombstones and fills in a missing updatedAt.
    private fun normalize(tools: List<Tool>): List<Tool> {
        val now = Instant.now()
        return tools
            .filter { tool ->
                if (!tool.deleted) return@filter true
                // An unparseable updatedAt counts as now, so its age is zero and the tombstone is
                // kept on this pass.
                val updated = runCatching { Instant.parse(tool.updatedAt) }.getOrDefault(now)
                // toDays truncates. A tombstone 30 days and 23 hours old counts as 30 and is kept,
                // while one 31 days old is dropped.
                Duration.between(updated, now).toDays() <= tombstoneDays
            }
            .map { if (it.updatedAt.isBlank()) it.copy(updatedAt = Tool.now()) else it }
    }

    private fun parse(text: String): List<Tool> {
        try {
            // A missing "tools" key gives an empty list and entries that are not objects are
            // skipped. Invalid JSON is logged and rethrown.
            val array = JSONObject(text).optJSONArray("tools") ?: JSONArray()
            return buildList {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { add(Tool.fromJson(it)) }
                }
            }
        } catch (e: Exception) {
            Log.w("TinyShell", "parse tools failed", e)
            throw e
        }
    }

    private fun readAssets(): String =
        context.assets.open("tools.json").bufferedReader(Charsets.UTF_8).use { it.readText() }

    // Fills blank icons from the tools bundled in the assets, matched by id.
    private fun withBundledIcons(tools: List<Tool>): List<Tool> {
        // If the asset cannot be read or parsed, the tools are returned unchanged.
        val bundled = runCatching { parse(readAssets()) }.getOrNull() ?: return tools
        val icons = bundled.mapNotNull { tool ->
            tool.icon.takeIf { it.isNotBlank() }?.let { tool.id to it }
        }.toMap()
        if (icons.isEmpty()) return tools
        return tools.map { tool ->
            if (tool.icon.isBlank()) icons[tool.id]?.let { tool.copy(icon = it) } ?: tool else tool
        }
    }
}
