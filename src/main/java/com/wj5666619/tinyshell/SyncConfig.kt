/*
 * The WebDAV sync settings that SyncManager keeps in sync-config.json. The password is not here:
 * SecretStore keeps it. lastSyncAt is set by each successful sync.
 */
package com.wj5666619.tinyshell

data class SyncConfig(
    val url: String = "",
    val user: String = "",
    val deviceId: String = "",
    var lastSyncAt: String = "",
)
