/*
 * A mutable holder used for both sealing and parsing. Sealing fails until sessionID is set to 8
 * bytes.
 */
package com.CalreZa.KLNEKit.Network

class KLMonoMangoUDPPacket {
    var sessionID: ByteArray = byteArrayOf()
    var packetID: Long = 0L
    var opening: Boolean = false
    var timestamp: Long = 0L
    var clientSessionID: ByteArray? = null
    var paddingLength: Int = 0
    var host: String = ""
    var port: Int = 0
    var payload: ByteArray = byteArrayOf()
}
