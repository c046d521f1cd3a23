package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat

/**
 * Reports that the managed config source serves a profile in another format.
 *
 * @param servedFormat What the subscription was detected to serve.
 */
internal class ManagedUpdateFormatMessage(
    private val servedFormat: KLConfigImportFormat,
    private val url: String,
) : () -> String {
    
    /**
     * Only WireGuard and sing-box are named. Every other format reads as Clash/mihomo YAML. The
     * URL goes through redactedString, limit 160.
     */
    override fun invoke(): String =
        "MANAGED-CONFIG serves a ${
            when (servedFormat) {
                KLConfigImportFormat.WIREGUARD_CONF -> "wg-quick"
                KLConfigImportFormat.SINGBOX_JSON -> "sing-box JSON"
                else -> "Clash/mihomo YAML"
            }
        }" +
            " profile, URL: ${KLLogManager.redactedString(url, 160)}"
}
