package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Warning that the Tailscale control server uses cleartext http://; the URL is summarised. */
internal class ValidateTailscaleCleartextWarning(private val controlServer: String) : () -> String {
    override fun invoke(): String =
        "[Tailscale] control-server ${KLLogManager.urlSummary(controlServer, 160)} uses cleartext http:// - use https:// unless the control server is on a trusted network"
}
