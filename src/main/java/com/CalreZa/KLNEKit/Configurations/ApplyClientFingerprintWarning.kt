package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Warning logged when global-client-fingerprint names an unsupported fingerprint. */
internal class ApplyClientFingerprintWarning(private val fingerprint: String) : () -> String {
    /**
     * The fingerprint goes through boundedString, not redactedString, with a limit of 64.
     */
    override fun invoke(): String =
        "Ignoring unsupported global-client-fingerprint '${KLLogManager.boundedString(fingerprint, 64)}'"
}
