/*
 * Gives the same index-failure warning as the bounded variant, but for the plain scan/preload
 * fallback.
 */
package com.CalreZa.KLNEKit.Manager

class PublishIndexFallbackWarning(private val source: String) : Function0<String> {
    override fun invoke() =
        "Rule-set ${KLLogManager.boundedString(source, 96)} index build failed; falling back to the scan/preload path"
}
