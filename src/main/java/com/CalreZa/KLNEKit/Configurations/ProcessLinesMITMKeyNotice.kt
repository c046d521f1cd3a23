package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Unknown MITM keys are config-supplied and therefore redacted before diagnostics. */
internal class ProcessLinesMITMKeyNotice(private val mark: String) : () -> String {
    /**
     * mark is the unknown key; it is redacted with a limit of 64.
     */
    override fun invoke(): String = "MITM ignored unsupported key: ${KLLogManager.redactedString(mark, 64)}"
}
