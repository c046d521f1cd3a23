package com.CalreZa.KLNEKit.TUN

/**
 * The defaults mean no protocol, no hostname, and no request for more bytes.
 */
data class KLProtocolSniffResult(
    val protocol: String = "",
    val hostname: String? = null,
    /** Whether the sniffer needs more bytes before it can decide. */
    val needMore: Boolean = false
)
