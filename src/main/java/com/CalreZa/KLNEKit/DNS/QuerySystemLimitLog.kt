/*
 * Builds the message logged when a system lookup is not queued; the counts in the text are fixed
 * and not read from any state.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QuerySystemLimitLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "[SYS] 8 lookups are out and 512 waiting; not adding " +
            KLLogManager.boundedString(question.qname, 253) + "(" + question.qtype + ")"
    }
}
