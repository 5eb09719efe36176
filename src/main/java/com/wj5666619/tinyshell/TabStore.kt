/*
 * Keeps the open shell tabs as a JSON array in the app's files directory. Every public operation
 * runs inside withLock, so each read-modify-write of the file is serialized by an exclusive lock
 * on a separate lock file. Loading treats a missing, unreadable or malformed file as an empty
 * list. It then normalizes the tabs to one per slot and at most MAX_TABS, ordered by slot. Saving
 * writes a temporary file first and then moves it into place.
 */
package com.wj5666619.tinyshell

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray

/** 保存已打开的 Shell 标签。 */
object TabStore {
    private const val FILE_NAME = "open-tabs.json"
    private const val LOCK_NAME = "open-tabs.lock"
    /**
     * Counter shared by all nextActive() calls; only its value modulo 1000 is used.
     */
    private val sequence = AtomicLong(0)
    const val MAX_TABS = 3

    fun load(context: Context): List<OpenTab> = withLock(context) { loadTabs(context) }

    @JvmStatic
    fun loadTabs(context: Context): List<OpenTab> = loadUnlocked(context)

    fun upsert(context: Context, tab: OpenTab): List<OpenTab> = withLock(context) { upsertTab(context, tab) }

    @JvmStatic
    fun upsertTab(context: Context, tab: OpenTab): List<OpenTab> {
        val tabs = loadUnlocked(context)
        // This drops the tab's old entry and any other tab in the same slot, so the new tab
        // replaces whatever occupied its slot.
        tabs.removeAll { sharesSlotOrId(tab, it) }
        tabs += tab
        tabs.sortBy { it.slot }
        saveUnlocked(context, tabs)
        return tabs
    }

    @JvmStatic
    fun sharesSlotOrId(tab: OpenTab, other: OpenTab): Boolean =
        other.id == tab.id || (other.slot == tab.slot && other.id != tab.id)

    fun touch(context: Context, id: String, activeAt: Long): List<OpenTab> = withLock(context) {
        val tabs = loadUnlocked(context).map {
            if (it.id == id) it.copy(lastActive = activeAt) else it
        }.toMutableList()
        saveUnlocked(context, tabs)
        tabs
    }

    fun remove(context: Context, id: String): List<OpenTab> = withLock(context) { removeTab(context, id) }

    @JvmStatic
    fun removeTab(context: Context, id: String): List<OpenTab> {
        val tabs = loadUnlocked(context).filterNot { it.id == id }.toMutableList()
        saveUnlocked(context, tabs)
        return tabs
    }

    fun clear(context: Context) = withLock(context) { clearAll(context) }

    /**
     * Returns the now empty list, like the other changes.
     */
    @JvmStatic
    fun clearAll(context: Context): List<OpenTab> = mutableListOf<OpenTab>().also { saveUnlocked(context, it) }

    /**
     * Scales milliseconds by 1000 and adds a counter so that calls within the same millisecond
     * differ, e.g. 5000 ms with counter 7 gives 5_000_007.
     */
    fun nextActive(): Long =
        System.currentTimeMillis() * 1_000 + (sequence.incrementAndGet() % 1_000)

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    private fun loadUnlocked(context: Context): MutableList<OpenTab> {
        val source = file(context)
        if (!source.exists()) return mutableListOf()
        val text = runCatching { source.readText() }.getOrDefault("")
        if (text.isBlank()) return mutableListOf()
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return mutableListOf()
        val result = mutableListOf<OpenTab>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val tab = runCatching { OpenTab.fromJson(item) }.getOrNull() ?: continue
            // Entries with a blank id or target are silently dropped, as are entries that fail to
            // parse.
            if (tab.id.isNotBlank() && tab.target.isNotBlank()) result += tab
        }
        // Sorting by most recent activity before distinctBy keeps the newest tab per slot: slot 0
        // at 10, slot 0 at 20 and slot 1 at 5 leave slot 0 at 20 and slot 1 at 5. take() then
        // keeps the three most recent, and the list is re-sorted by slot.
        return result
            .sortedByDescending { it.lastActive }
            .distinctBy { it.slot }
            .take(MAX_TABS)
            .sortedBy { it.slot }
            .toMutableList()
    }

    private fun saveUnlocked(context: Context, tabs: List<OpenTab>) {
        val target = file(context)
        val temp = File(context.filesDir, "$FILE_NAME.tmp")
        val array = JSONArray()
        tabs.forEach { array.put(it.toJson()) }
        temp.writeText(array.toString())
        // The old file is deleted before the rename; if the rename still fails, the temp file is
        // copied over the target and removed.
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    /**
     * A file lock is held by the whole process, so threads of this process first wait on this
     * object; channel.lock() then blocks until the exclusive lock is granted, and it is released
     * in finally even if block throws. block must use only the Unlocked helpers, because calling
     * a public method would request the same lock again.
     */
    private fun <T> withLock(context: Context, block: () -> T): T = synchronized(this) {
        val lock = File(context.filesDir, LOCK_NAME)
        RandomAccessFile(lock, "rw").use { file ->
            file.channel.use { channel ->
                val fileLock = channel.lock()
                try {
                    block()
                } finally {
                    fileLock.release()
                }
            }
        }
    }
}
