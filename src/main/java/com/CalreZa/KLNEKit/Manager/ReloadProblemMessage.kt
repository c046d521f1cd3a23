/*
 * Builds, on each call, a log line wrapping the given problem text.
 */
package com.CalreZa.KLNEKit.Manager

internal class ReloadProblemMessage(
    private val problem: String,
) : () -> String {
    override fun invoke(): String =
        "Configuration reload problem: $problem"
}
