package com.CalreZa.KLNEKit.Network

/** A KL|MONO request's pre-signed header material and — for upload/download — the stream
 *  parameters (chunk offset, final flag, download length, inner transport mode). */
class KLMonoSignedRequest(
    val method: String,
    val path: String,
    val query: String,
    val canonical: String,
    val nonce: String,
    val expiry: Long,
    val bodyTag: String,
    val requestMAC: String,
    val ackOffset: Long = -1,       // header ACK; -1 = none
    // Upload/download stream material; empty for control requests.
    val sessionID: String = "",
    val hint: String = "",
    val op: KLMonoOp = KLMonoOp.Up,
    val offset: Long = 0,
    val fin: Boolean = false,
    val length: Long = 0,
    val mode: String = "",
) {
    /**
     * The "?" is always added, so an empty query still gives a trailing "?", e.g. "/x" and "" give
     * "/x?".
     */
    val requestTarget: String get() = "$path?$query"
}
