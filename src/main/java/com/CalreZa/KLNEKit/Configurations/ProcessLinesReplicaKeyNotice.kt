/*
 * Builds a notice naming an unsupported Replica key, taken from the line's tokens.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Unknown Replica keys are redacted before diagnostics. */
internal class ProcessLinesReplicaKeyNotice(private val tokens: List<String>) : () -> String {
    /**
     * Only tokens[0] is used, so the list must be non-empty; it is trimmed, then redacted.
     */
    override fun invoke(): String =
        "Replica ignored unsupported key: ${KLLogManager.redactedString(tokens[0].trim().toString(), 64)}"
}
