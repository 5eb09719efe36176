/*
 * Describes an available update. The download mirrors default to those derived from url.
 */
package com.wj5666619.tinyshell

import download.defaultDownloadUrls

data class UpdateInfo(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val downloadUrls: List<String> = url.defaultDownloadUrls(),
)
