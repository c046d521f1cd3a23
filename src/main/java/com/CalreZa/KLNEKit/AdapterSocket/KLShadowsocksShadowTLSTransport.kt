package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Network.KLShadowTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * Shadowsocks over ShadowTLS - the cover-site TLS wrap, carrying the Shadowsocks byte stream the same way
 * {@link KLShadowsocksWebSocketTransport} does.
 */
class KLShadowsocksShadowTLSTransport(
    private val password: String,
    override val peerName: String,
    val fingerprint: String,
    override val skipVerify: Boolean
) : KLShadowsocksStreamTransport {

    override fun socketWrapping(socket: KLTCPBaseSocket, delegate: KLTCPSocketDelegate): KLShadowsocksStreamTransport.Wrapped {
        val shadowTLSSocket = KLShadowTLSSocket(socket, password, peerName, fingerprint, skipVerify)
        shadowTLSSocket.delegate = delegate
        return KLShadowsocksStreamTransport.Wrapped(shadowTLSSocket, platformTLS = false)
    }

    companion object {

        /**
         * ShadowTLS with no shadow-tls-sni, no sni and no skip-verify: there is
         * no name to check the cover site's certificate against.
         */
        fun coverSiteUnverified(options: KLPolicyTransferOptions?): Boolean {
            if (options == null || options.shadowTLSPassword.isEmpty()) return false
            return options.shadowTLSSNI.isEmpty() && options.sni.isEmpty() && !options.skipVerify
        }

        /**
         * `shadow-tls-password` is what enables this tunnel form. The name it
         * verifies is `shadow-tls-sni`, falling back on the proxy's sni; with
         * neither, the server host is used as peer name and verification is
         * skipped. A blank fingerprint falls back on "chrome".
         */
        fun fromOptions(options: KLPolicyTransferOptions?, serverHost: String?): KLShadowsocksShadowTLSTransport? {
            if (options == null || options.shadowTLSPassword.isEmpty()) {
                return null
            }
            val expectedName = options.shadowTLSSNI.ifEmpty { options.sni }
            val verify = expectedName.isNotEmpty()
            return KLShadowsocksShadowTLSTransport(
                password = options.shadowTLSPassword,
                peerName = if (verify) expectedName else serverHost.orEmpty(),
                fingerprint = options.effectiveFingerprint.ifBlank { "chrome" },
                skipVerify = options.skipVerify || !verify
            )
        }
    }
}
