/*
 * The download mirrors of an update package, derived from its address: the address itself, then
 * the same file name beside each update manifest address.
 */
package download

import com.wj5666619.tinyshell.UpdateManager

fun String.defaultDownloadUrls(): List<String> =
    (listOf(this) + UpdateManager.manifestUrls().map { it.substringBeforeLast('/') + "/" + substringAfterLast('/') }).distinct()
