/*
 * Builds the message naming the profile format a MANAGED-CONFIG URL serves, with the URL passed
 * through redactedString at limit 160.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat

class ManagedServedFormatLog(
    private val servedFormat: KLConfigImportFormat,
    private val url: String
) : Thunk<String> {
    override fun invoke(): String {
        // Only SINGBOX_JSON and WIREGUARD_CONF get their own labels; every other
        // KLConfigImportFormat value is reported as Clash/mihomo YAML.
        val label = when (servedFormat) {
            KLConfigImportFormat.SINGBOX_JSON -> "sing-box JSON"
            KLConfigImportFormat.WIREGUARD_CONF -> "wg-quick"
            else -> "Clash/mihomo YAML"
        }
        return "MANAGED-CONFIG serves a $label profile, URL: ${KLLogManager.redactedString(url, 160)}"
    }
}
