/*
 * Holds one probe result. Only state "ok" counts as healthy.
 */
package com.wj5666619.tinyshell

data class ToolStatus(val state: String, val code: Int = 0, val ms: Long = 0, val error: String = "") {
    fun isOk(): Boolean = state == "ok"
}
