/*
 * Produces the same not-published text as the first variant, with the reason likewise inserted
 * exactly as given.
 */
package com.CalreZa.KLNEKit.Manager

class PublishNotPublishedSecondWarning(private val source: String, private val reason: String) : Function0<String> {
    override fun invoke() = "Rule-set ${KLLogManager.boundedString(source, 96)} not published: $reason"
}
