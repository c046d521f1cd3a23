package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Utils.toHex

/**
 * Log message for `KLHTTPProxySocket.receiveRemotePlaintextLocked` that hex-encodes
 * the just-received bytes.
 */
internal class ReceiveRemotePlaintextDataLog(
    private val received: ByteArray,
) : Function0<String> {
    /**
     * Every received byte is hex-encoded, so log length grows with the read.
     */
    override fun invoke(): String {
        return "[SED] " + received.toHex()
    }
}
