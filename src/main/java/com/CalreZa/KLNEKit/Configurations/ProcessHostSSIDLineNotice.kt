package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Host notices keep the fixed clause but redact the config-supplied SSID value. */
internal class ProcessHostSSIDLineNotice(private val ssid: String) : () -> String {
    /**
     * The [Host] and [SSID Setting] labels are fixed; only the SSID is redacted, to 64.
     */
    override fun invoke(): String =
        "[Host] ssid:${KLLogManager.redactedString(ssid, 64)} applied as an [SSID Setting] dns-server override"
}
