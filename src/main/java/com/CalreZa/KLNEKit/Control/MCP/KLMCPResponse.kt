package com.CalreZa.KLNEKit.Control.MCP

/** A buffered, fully-formed MCP response. */
data class KLMCPResponse(
    val statusCode: Int,
    val reason: String,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
)
