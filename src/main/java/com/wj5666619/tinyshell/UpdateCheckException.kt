/*
 * Lists the addresses it tried, or uses a separate message when there were none.
 */
package com.wj5666619.tinyshell

class UpdateCheckException(val attempts: List<String>) : Exception(
    if (attempts.isEmpty()) {
        "更新检查失败：没有可用的更新地址"
    } else {
        "更新检查失败，已尝试以下地址：\n\n${attempts.joinToString("\n")}"
    }
)
