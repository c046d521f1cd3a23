/*
 * Holds one sample, and a field is null when its reading was unavailable or rejected.
 */
package com.CalreZa.KLNEKit.Utils

data class KLProcessResourceSnapshot(
    val residentBytes: Long?,
    val cpuPercent: Double?,
)
