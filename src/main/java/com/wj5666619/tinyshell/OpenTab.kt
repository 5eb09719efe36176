/*
 * One open tool tab as TabStore keeps it: the card it shows, the target and web storage partition
 * it was opened with, the slot (and so the process) it runs in, and when it was last brought to
 * the front. toJson and fromJson are TabStore's file format.
 */
package com.wj5666619.tinyshell

import org.json.JSONObject

data class OpenTab(
    val id: String,
    val name: String,
    val target: String,
    val partition: String,
    val slot: Int,
    val lastActive: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("target", target)
        .put("partition", partition).put("slot", slot).put("lastActive", lastActive)

    companion object {
        fun fromJson(json: JSONObject): OpenTab = OpenTab(
            id = json.optString("id"),
            name = json.optString("name"),
            target = json.optString("target"),
            partition = json.optString("partition"),
            slot = json.getInt("slot"),
            lastActive = json.optLong("lastActive"),
        )
    }
}
