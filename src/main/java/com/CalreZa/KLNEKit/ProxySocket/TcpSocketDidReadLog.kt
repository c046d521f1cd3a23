/*
 * Lazily hex-encodes each read's raw bytes behind a "[REV]" tag, so encoding runs only when
 * invoked.
 */
package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Utils.toHex

/**
 * Per-read log message for `KLHTTPProxySocket.tcpSocketDidReadLocked`.
 */
internal class TcpSocketDidReadLog(
    private val data: ByteArray,
) : Function0<String> {
    override fun invoke(): String {
        return "[REV] " + data.toHex()
    }
}
