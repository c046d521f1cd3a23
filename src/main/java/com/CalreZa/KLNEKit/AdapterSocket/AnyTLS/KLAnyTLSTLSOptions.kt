package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLECHConfig
import com.CalreZa.KLNEKit.Network.KLuTLSSocket

/**
 * TLS fingerprint and ECH settings for an AnyTLS connection.
 */
data class KLAnyTLSTLSOptions(
    val fingerprint: String = "",
    val ech: Boolean = false,
    /**
     * Manual ECH configuration, parsed as Base64.
     */
    val echConfig: String = "",
    val echPublicName: String = "",
) {
    /**
     * Convert the manual [echConfig] into a [KLECHConfig]. Returns null when
     * ECH is disabled, no manual value was supplied, or the supplied value
     * does not parse (a warning is logged in that case).
     */
    internal fun echConfig(peerName: String): KLECHConfig? {
        // A disabled ech flag wins over any manual value, so echConfig is ignored while ech is
        // false.
        if (! ech) return null
        // An empty manual value counts as none supplied and returns null without logging.
        val encoded = echConfig.takeIf { it.isNotEmpty() } ?: return null
        val parsed = KLuTLSSocket.echConfigFromBase64(encoded)
        if (parsed == null) {
            val level = KLLogLevel.Warning
            // Logs only when Warning is within the file log level and some log section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                // The peer name is bounded to 253 characters, the longest DNS name, to keep the
                // log line short.
                KLLogManager.logFromCaller(
                    { "uTLS: manual ech-config could not be parsed for ${KLLogManager.boundedString(peerName, 253)}; " +
                        "falling back to DNS discovery" },
                    level,
                )
            }
        }
        // A failed parse also yields null, so callers see it like an absent value.
        return parsed
    }
}
