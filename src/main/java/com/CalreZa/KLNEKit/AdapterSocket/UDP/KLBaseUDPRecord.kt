/*
 * Holds one datagram, its endpoints and its tag while an adapter queues it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

class KLBaseUDPRecord(
    val data: ByteArray,
    val fromHost: String,
    val fromPort: Int,
    val toHost: String,
    val toPort: Int,
    val tag: Int,
)
