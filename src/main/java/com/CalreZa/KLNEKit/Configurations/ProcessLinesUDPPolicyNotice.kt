package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** UDP policy notices retain only the bounded redacted invalid token. */
internal class ProcessLinesUDPPolicyNotice(private val value: String) : () -> String {
    /**
     * Only REJECT and DIRECT are named as valid; the bad token is redacted to 32.
     */
    override fun invoke(): String =
        "udp-policy-not-supported-behaviour must be REJECT or DIRECT; ignored: ${KLLogManager.redactedString(value, 32)}"
}
