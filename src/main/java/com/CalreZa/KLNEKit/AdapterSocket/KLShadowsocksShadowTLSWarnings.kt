/*
 * Logs configuration warnings for Shadowsocks over ShadowTLS. The constructor warns at once when a
 * ShadowTLS password and ws are both set, since ws is then not applied. sayOnFirstUse warns at
 * most once per instance when the cover site's certificate has no name to be checked against. It
 * uses the same test that the transport's factory applies.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Configuration warnings for Shadowsocks over ShadowTLS.
 */
class KLShadowsocksShadowTLSWarnings(options: KLPolicyTransferOptions?, serverAddress: String?) {

    /**
     * Computed once at construction, so later changes to options do not affect the warning.
     */
    private val unverified: Boolean = KLShadowsocksShadowTLSTransport.coverSiteUnverified(options)
    /**
     * Set atomically, so concurrent first uses still log only one warning.
     */
    private val said = AtomicBoolean(false)

    init {
        // With a ShadowTLS password, the ShadowTLS transport is chosen over WebSocket, so ws=true
        // has no effect.
        if (options != null && options.shadowTLSPassword.isNotEmpty() && options.wsEnable) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                // boundedString limits the server address to 253 characters before it is logged.
                manager.logFromCaller({
                    "Shadowsocks over ShadowTLS to ${
                        manager.boundedString(
                            serverAddress ?: "server",
                            253
                        )
                    }: ws=true is not applied; a server runs one transport"
                }, level)
            }
        }
    }

    fun sayOnFirstUse(policyName: String) {
        if (!unverified) return
        // Warn only once per instance.
        if (!said.compareAndSet(false, true)) return
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            // The policy name is bounded to 64 characters, and an empty name is logged as
            // "policy".
            manager.logFromCaller({
                "Policy ${
                    manager.boundedString(
                        policyName.ifEmpty { "policy" },
                        64
                    )
                }: no shadow-tls-sni= is configured, so the cover site's certificate is not verified - there is no name " +
                    "to check it against. Add shadow-tls-sni=<cover site>, or skip-cert-verify=true to say so explicitly."
            }, level)
        }
    }
}
