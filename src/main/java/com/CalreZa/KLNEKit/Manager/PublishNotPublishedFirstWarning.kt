/*
 * Builds, on demand, a not-published warning; the source is bounded, while the reason is inserted
 * exactly as given.
 */
package com.CalreZa.KLNEKit.Manager

class PublishNotPublishedFirstWarning(private val source: String, private val reason: String) : Function0<String> {
    override fun invoke() = "Rule-set ${KLLogManager.boundedString(source, 96)} not published: $reason"
}
