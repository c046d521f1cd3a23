/*
 * Holds a parsed status line and headers, each name with all its values.
 */
package com.CalreZa.KLNEKit.Network

internal data class ParsedResponseHead(
    val version: String,
    val statusCode: Int,
    val headers: Map<String, List<String>>
)
