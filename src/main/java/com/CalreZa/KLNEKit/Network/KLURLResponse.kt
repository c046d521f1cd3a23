/*
 * Holds a response's URL, status and multi-valued headers; header returns the first value for a
 * name matched regardless of case.
 */
package com.CalreZa.KLNEKit.Network

import java.net.URL

data class KLURLResponse(
    val url: URL,
    val statusCode: Int,
    val headers: Map<String, List<String>>
) {
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
