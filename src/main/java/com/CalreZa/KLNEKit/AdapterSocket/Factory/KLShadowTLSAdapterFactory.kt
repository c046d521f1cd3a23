/*
 * Builds ShadowTLS client sockets to a relay, using a password and optional transfer options. Peer
 * name and verification policy are derived once at construction. Without a non-empty sni,
 * verification is skipped and a one-time warning is logged. getAdapterSocket returns
 * KLFailAdapterSocket for a missing host, a missing or non-positive port, or a blank password.
 * Otherwise it builds the socket and passes it to wrapMuxAdapterIfNeeded. UDP is not offered.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLShadowTLSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.concurrent.atomic.AtomicBoolean

internal class KLShadowTLSAdapterFactory(
    private val originalServerHost: String?,
    override var serverPort: Int?,
    private val password: String,
    private val tranOptions: KLPolicyTransferOptions?
) : KLAdapterFactory(originalServerHost) {

    /** Whether a non-empty `sni=` is configured. */
    private val sniConfigured = !tranOptions?.sni.isNullOrEmpty()
    /**
     * An empty sni falls through to originalServerHost, and then to the empty string when both are
     * absent.
     */
    private val peerName = tranOptions?.sni?.takeIf { it.isNotEmpty() } ?: originalServerHost ?: ""
    /**
     * Recomputed on each read; a blank effective fingerprint becomes "chrome".
     */
    private val fingerprint: String
        get() = tranOptions?.effectiveFingerprint?.takeIf { it.isNotBlank() } ?: "chrome"
    /** Verification is skipped when the options ask for it or when no `sni` is configured. */
    private val skipVerify = tranOptions?.skipVerify == true || !sniConfigured
    /** True when verification is skipped only because no `sni` was configured, so there is no name to check the certificate against. */
    private val skipBecauseNoSNI = tranOptions?.skipVerify != true && !sniConfigured
    /**
     * Makes the missing-sni warning fire at most once per factory, even with concurrent callers.
     */
    private val noSNIWarned = AtomicBoolean(false)

    init {
        // Set at construction so the pooling flag is known before the first socket is built.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        // serverHost comes from the base class and may differ from originalServerHost; it is read
        // once so the check and the socket use the same value.
        val host = serverHost
        val port = serverPort
        // For example, port 0, a null port or a whitespace-only host each yield the fail socket.
        if (host.isNullOrEmpty() || host.isBlank() || port == null || port <= 0) {
            return KLFailAdapterSocket
        }
        if (password.isBlank()) {
            return KLFailAdapterSocket
        }
        // Because of &&, compareAndSet runs only when sni is missing, and only the first such call
        // wins it.
        if (skipBecauseNoSNI && noSNIWarned.compareAndSet(false, true)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                // Names are cut to 64 characters and the host to 253 before logging.
                KLLogManager.logFromCaller({
                    "ShadowTLS ${KLLogManager.boundedString(name, 64)}: no sni= is configured, so the fronting site's certificate is not verified - " +
                        "there is no name to check it against (${KLLogManager.boundedString(originalServerHost ?: "server", 253)} is the relay, not the cover site). " +
                        "Add sni=<cover site> to turn verification on, or skip-cert-verify=true to say so explicitly."
                }, level)
            }
        }
        val socket = KLShadowTLSAdapterSocket(
            serverHost = host,
            serverPort = port,
            password = password,
            peerName = peerName,
            fingerprint = fingerprint,
            skipVerify = skipVerify
        )
        socket.name = name
        // Recomputed before wrapping so wrapMuxAdapterIfNeeded sees the current pooling decision.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
        return wrapMuxAdapterIfNeeded(socket)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    /** No UDP over ShadowTLS. */
    override val protocolUDPAvailable: Boolean = false

    /**
     * Returned on every call, and labelled "ShadowTLS".
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter = KLFailUDPAdapter("ShadowTLS")

}
