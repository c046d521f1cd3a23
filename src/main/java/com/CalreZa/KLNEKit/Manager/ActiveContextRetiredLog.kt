/*
 * Builds the log line saying an engine generation was retired, with the given reason.
 */
package com.CalreZa.KLNEKit.Manager

internal class ActiveContextRetiredLog(
    private val previous: KLEngineContext,
    private val reason: String
) : () -> String {
    override fun invoke() = "Engine generation ${previous.generation} retired ($reason)"
}
