/*
 * Body framing choice; by default no flags are set and the length is null.
 */
package com.CalreZa.KLNEKit.Network

internal data class ResponseFraming(
    val noBody: Boolean = false,
    val chunked: Boolean = false,
    val contentLength: Int? = null
)
