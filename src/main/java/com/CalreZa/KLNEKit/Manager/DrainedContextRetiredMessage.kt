package com.CalreZa.KLNEKit.Manager

/** Logs an engine generation retired after draining, with its open flows and age in seconds. */
internal class DrainedContextRetiredMessage(
    private val draining: KLEngineContext,
    private val live: Int,
    private val ageSeconds: Double,
) : () -> String {
    /**
     * toInt truncates the age toward zero, so 59.9 seconds prints as 59s.
     */
    override fun invoke(): String =
        "Engine generation ${draining.generation} retired after draining ($live flows still open, age ${ageSeconds.toInt()}s)"
}
