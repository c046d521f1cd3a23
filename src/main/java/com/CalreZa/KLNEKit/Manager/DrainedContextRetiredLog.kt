/*
 * Builds the message that a draining engine generation was retired, with its open flow count and
 * age.
 */
package com.CalreZa.KLNEKit.Manager

internal class DrainedContextRetiredLog(
    private val draining: KLEngineContext,
    private val live: Int,
    private val ageSeconds: Double
) : () -> String {
    /**
     * toInt truncates the age, so 12.9 seconds prints as "12s".
     */
    override fun invoke() =
        "Engine generation ${draining.generation} retired after draining ($live flows still open, age ${ageSeconds.toInt()}s)"
}
