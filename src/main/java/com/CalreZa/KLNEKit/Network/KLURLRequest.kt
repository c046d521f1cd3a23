/*
 * Holds one request's URL, method (GET by default), headers and body, given as bytes or as a
 * function returning an InputStream.
 */
package com.CalreZa.KLNEKit.Network

import java.io.InputStream
import java.net.URL

data class KLURLRequest(
    val url: URL,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val bodyStream: (() -> InputStream)? = null
)
