/*
 * Produces on demand the warning that an index build failed and the bounded scan/preload path is
 * used instead.
 */
package com.CalreZa.KLNEKit.Manager

class PublishIndexFallbackBoundedWarning(private val source: String) : Function0<String> {
    override fun invoke() =
        "Rule-set ${KLLogManager.boundedString(source, 96)} index build failed; falling back to the bounded scan/preload path"
}
