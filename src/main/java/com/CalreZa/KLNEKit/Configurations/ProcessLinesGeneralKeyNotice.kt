/*
 * Builds a notice naming an unsupported General key, taken from the line's tokens.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Unknown General keys are redacted before logging. */
internal class ProcessLinesGeneralKeyNotice(private val tokens: List<String>) : () -> String {
    /**
     * Needs a non-empty tokens list; the first token is trimmed, then redacted to 64 characters.
     */
    override fun invoke(): String =
        "General ignored unsupported key: ${KLLogManager.redactedString(tokens[0].trim().toString(), 64)}"
}
