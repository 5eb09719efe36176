/*
 * Finds the app's own tool processes by name through ActivityManager and kills them. Slot n maps
 * to the package name plus ":toolN".
 */
package com.wj5666619.tinyshell

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.os.SystemClock

/** Finds and stops the app's `:toolN` processes. */
object ToolProcess {

    private fun pid(context: Context, slot: Int): Int? {
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        val name = context.packageName + suffix(slot)
        return am.runningAppProcesses.orEmpty().firstOrNull { it.processName == name }?.pid
    }

    fun isRunning(context: Context, slot: Int): Boolean = pid(context, slot) != null

    fun stopAll(context: Context) {
        for (slot in SUFFIXES.indices) stopSlot(context, slot)
    }

    fun stopSlot(context: Context, slot: Int) {
        val processId = pid(context, slot) ?: return
        Process.killProcess(processId)
        // Polls every 50 ms for up to 1.5 s, blocking the caller until the process is gone or time
        // runs out.
        val deadline = SystemClock.uptimeMillis() + 1_500
        while (SystemClock.uptimeMillis() < deadline && isRunning(context, slot)) {
            SystemClock.sleep(50)
        }
    }

    /**
     * Slots above 2 all map to ":tool2".
     */
    fun suffix(slot: Int): String = SUFFIXES[slot.coerceAtMost(SUFFIXES.size - 1)]

    private val SUFFIXES = arrayOf(":tool0", ":tool1", ":tool2")
}
