package com.CalreZa.KLNEKit.Manager

/** Logs an engine context that could not be prepared, with the reject reason. */
internal class EngineContextRejectedMessage(
    private val reason: String,
    private val preparation: KLEngineContextPreparation,
) : () -> String {
    override fun invoke(): String {
        // reason says what the context was for, and the reject description goes in parentheses.
        return "Engine context for $reason could not be prepared (${preparation.rejectReason?.description})"
    }
}
