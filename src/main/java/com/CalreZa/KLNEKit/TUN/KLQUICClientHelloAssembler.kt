/*
 * Collects CRYPTO bytes from successive QUIC Initial datagrams until the ClientHello can be read,
 * then caches its server name. A different source connection ID, or packet number 0 after the last
 * connection finished, starts a new connection: it bumps the generation and clears the buffer,
 * count and flags. Reassembly stops when a name is found, when the hello completes without one, or
 * after eight incomplete Initials. While stopped, calls for that connection return the cached name
 * or null.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.TUN.KLProtocolSniffer.KLQUICCryptoBuffer
import com.CalreZa.KLNEKit.TUN.KLProtocolSniffer.KLQUICHelloReading

/** QUIC can spread one ClientHello across multiple Initial packets. */
class KLQUICClientHelloAssembler {
    /**
     * Set to null once reassembly ends, whether it completed or was abandoned, so the buffered
     * bytes are released.
     */
    private var buffer: KLQUICCryptoBuffer? = KLQUICCryptoBuffer()
    private var initials = 0
    private var sourceConnectionID: ByteArray? = null
    private var abandoned = false
    /**
     * Incremented only when a new connection is detected; comparing it lets callers notice a
     * reset.
     */
    private var connectionGeneration = 0

    val bufferedByteCount: Int
        get() = buffer?.bytes?.size ?: 0

    fun getAbandoned() = abandoned

    fun getConnectionGeneration() = connectionGeneration

    var awaitingMoreInitials = false
        private set

    var serverName: String? = null
        private set

    /** Stops reassembly and releases the buffered CRYPTO bytes. */
    fun abandon() {
        abandoned = true
        awaitingMoreInitials = false
        buffer = null
    }

    /** Appends Initial CRYPTO bytes and returns the SNI once ClientHello is complete. */
    fun serverNameByAddingInitial(datagram: ByteArray): String? {
        // A datagram that is not a readable Initial changes nothing, not even
        // awaitingMoreInitials.
        val initial = KLProtocolSniffer.readInitial(datagram) ?: return serverName

        awaitingMoreInitials = false
        // A new source connection ID or a restarted packet number starts a new connection.
        if (sourceConnectionID?.contentEquals(initial.sourceConnectionID) == false
            || initial.packetNumber == 0L && (serverName != null || abandoned)
        ) {
            connectionGeneration++
            buffer = KLQUICCryptoBuffer()
            initials = 0
            serverName = null
            abandoned = false
        }
        sourceConnectionID = initial.sourceConnectionID
        // Once a name is known, later Initials of the same connection return it without buffering
        // anything.
        serverName?.let { return it }
        if (abandoned) return null

        val activeBuffer = buffer ?: return null
        val reading = KLProtocolSniffer.addInitial(initial, activeBuffer)
        // Counts every Initial fed into the buffer, including the one that completes the hello.
        initials++
        when (reading) {
            is KLQUICHelloReading.Complete -> {
                buffer = null
                if (reading.serverName != null) {
                    serverName = reading.serverName
                } else {
                    abandoned = true
                }
            }
            KLQUICHelloReading.Incomplete -> {
                // For example, if the eighth Initial still leaves the hello incomplete, reassembly
                // stops for good on that connection.
                if (initials >= INITIAL_LIMIT) {
                    abandoned = true
                    buffer = null
                } else {
                    awaitingMoreInitials = true
                }
            }
        }
        return serverName
    }

    private companion object {
        const val INITIAL_LIMIT = 8
    }
}
