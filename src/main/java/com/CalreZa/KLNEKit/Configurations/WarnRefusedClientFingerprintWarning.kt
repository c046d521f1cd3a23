package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Warning for a policy whose tran-options fingerprint is not supported; connections through
 * that policy are refused. The fingerprint is bounded before logging.
 */
internal class WarnRefusedClientFingerprintWarning(private val policy: KLPolicy) : () -> String {
    /**
     * Reads policy.name and the tran-options fingerprint when invoked; only the fingerprint is
     * bounded, to 64.
     */
    override fun invoke(): String =
        "Policy ${policy.name}: fingerprint '${KLLogManager.boundedString(policy.tranOptions.fingerprint, 64)}' is not supported; connections through this policy are refused"
}
