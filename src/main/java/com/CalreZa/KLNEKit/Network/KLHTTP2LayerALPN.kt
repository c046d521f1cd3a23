package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import javax.net.ssl.SSLHandshakeException

internal object KLHTTP2LayerALPN {
    /** The ALPN protocols offered, in order of preference.
     */
    val offered: List<String> = listOf(
        "h2",
        "http/1.1",
    )

    /** Returns an error when a uTLS socket negotiated http/1.1 instead of
     * HTTP/2, or null otherwise.
     */
    fun errorUnlessHTTP2Negotiated(socket: KLTCPBaseSocket, peerName: String?): Exception? {
        // Only uTLS sockets are checked. Every other socket passes.
        if (socket !is KLuTLSSocket) return null
        val protocol = socket.negotiatedApplicationProtocol
        // Any result other than http/1.1, including null, is accepted.
        if (protocol != "http/1.1") return null

        // Log the peer that fell back to http/1.1.
        val level = KLLogLevel.Warning
        // Logs only when Warning passes the file level and some section is enabled.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            // Blank or null names are logged as "unknown host", cut to 253 characters.
            KLLogManager.logFromCaller({
                "uTLS: ${KLLogManager.boundedString(peerName?.takeIf { it.isNotBlank() } ?: "unknown host", 253)} chose http/1.1 for a connection that speaks HTTP/2 only"
            }, level)
        }
        // Returned, not thrown. The caller decides how to fail.
        return javax.net.ssl.SSLHandshakeException("the server chose http/1.1; this transport speaks HTTP/2 only")
    }
}
