/*
 * Holds one decoded datagram: its stream ID, context ID and payload bytes.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

data class KLMASQUEDecodedDatagram(
    val streamId: Long,
    val contextId: Long,
    val payload: ByteArray,
)
