/*
 * Immutable value holding added, updated and deleted counts plus a message.
 */
package com.wj5666619.tinyshell

data class SyncResult(
    val added: Int,
    val updated: Int,
    val deleted: Int,
    val message: String,
)
