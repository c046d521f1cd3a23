/*
 * Builds the message recording which engine generation replaced which, and for what reason.
 */
package com.CalreZa.KLNEKit.Manager

internal class PublishGenerationChangeLog(
    private val previous: KLEngineContext?,
    private val published: KLEngineContext,
    private val reason: String
) : () -> String {
    /**
     * With no previous context the old generation prints as 0, so publishing generation 1 gives "0
     * -> 1 (reason)".
     */
    override fun invoke(): String =
        "Engine generation ${previous?.generation ?: 0} -> ${published.generation} ($reason)"
}
