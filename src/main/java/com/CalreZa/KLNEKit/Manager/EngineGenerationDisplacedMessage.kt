package com.CalreZa.KLNEKit.Manager

/** Logs an engine generation that was displaced from draining by a newly published one. */
internal class EngineGenerationDisplacedMessage(
    private val displaced: KLEngineContext,
    private val published: KLEngineContext,
) : () -> String {
    /**
     * Prints the displaced generation first, e.g. "generation 4 displaced from draining by
     * generation 6".
     */
    override fun invoke(): String =
        "Engine generation ${displaced.generation} displaced from draining by generation ${published.generation}"
}
