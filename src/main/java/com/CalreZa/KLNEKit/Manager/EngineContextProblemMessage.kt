package com.CalreZa.KLNEKit.Manager

/** Logs a problem reported while preparing an engine context. */
internal class EngineContextProblemMessage(
    private val problem: String,
) : () -> String {
    /**
     * problem is inserted as given, without redaction or a length limit.
     */
    override fun invoke(): String =
        "Engine context problem: $problem"
}
