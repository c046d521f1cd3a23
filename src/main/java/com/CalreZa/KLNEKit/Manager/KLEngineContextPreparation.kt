/*
 * Result of candidate preparation: either a context with reject reason None and no problems, or no
 * context with a reject reason and its messages. The private constructor makes the two factories
 * the only way to build one.
 */
package com.CalreZa.KLNEKit.Manager

internal class KLEngineContextPreparation private constructor(
    val context: KLEngineContext?,
    val rejectReason: KLEngineContextRejectReason?,
    val problems: List<String>,
) {
    val isValid: Boolean
        get() = context != null && rejectReason == KLEngineContextRejectReason.None

    companion object {
        internal fun valid(context: KLEngineContext): KLEngineContextPreparation {
            return KLEngineContextPreparation(context, KLEngineContextRejectReason.None, emptyList())
        }

        internal fun rejection(reason: KLEngineContextRejectReason, problems: List<String>): KLEngineContextPreparation {
            return KLEngineContextPreparation(null, reason, problems)
        }
    }
}
