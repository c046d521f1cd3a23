package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** dns-server notice with the rejected resolver redacted. */
internal class ProcessDNSUnsupportedResolverNotice(private val value: String) : () -> String {
    /**
     * The resolver value is redacted with a limit of 96, like other resolver notices.
     */
    override fun invoke(): String = "dns-server ignored unsupported resolver: ${KLLogManager.redactedString(value, 96)}"
}
