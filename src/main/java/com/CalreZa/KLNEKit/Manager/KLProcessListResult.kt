/*
 * Carries a list of process names plus flags for success and truncation.
 */
package com.CalreZa.KLNEKit.Manager

internal data class KLProcessListResult(
    val processes: List<String>,
    val success: Boolean,
    val truncated: Boolean,
)
