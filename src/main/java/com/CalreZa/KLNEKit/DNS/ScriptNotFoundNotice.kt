/*
 * Lazily builds a notice that a host rule names no enabled DNS script, so the question resolves
 * normally; the script name is redacted to 64 and the qname bounded to 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Manager.KLLogManager

class ScriptNotFoundNotice(
    private val bound: KLHost,
    private val question: KLDNSQuestion
) : () -> String {
    override fun invoke(): String =
        "[Host] script:${KLLogManager.redactedString(bound.scriptName, 64)} has no enabled dns script of that name; ${KLLogManager.boundedString(question.qname, 253)} resolves normally"
}
