package com.CalreZa.KLNEKit.Manager

/**
 * Logs a change of engine generation with its reason. [previous] is null when
 * no generation ran before; it is then shown as 0.
 */
internal class EngineGenerationChangeMessage(
    private val previous: KLEngineContext?,
    private val published: KLEngineContext,
    private val reason: String,
) : () -> String {
    /**
     * With no previous context and published generation 3, this gives "Engine generation 0 -> 3
     * (reason)".
     */
    override fun invoke(): String =
        "Engine generation ${previous?.generation ?: 0L} -> ${published.generation} ($reason)"
}
