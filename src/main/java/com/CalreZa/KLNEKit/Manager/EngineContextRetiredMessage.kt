package com.CalreZa.KLNEKit.Manager

/** Logs an engine generation that was retired, with the reason. */
internal class EngineContextRetiredMessage(
    private val previous: KLEngineContext,
    private val reason: String,
) : () -> String {
    /**
     * reason appears in parentheses after the retired generation number.
     */
    override fun invoke(): String =
        "Engine generation ${previous.generation} retired ($reason)"
}
