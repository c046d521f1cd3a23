/*
 * Result of an exit-node selection: a success flag and an optional KLTailscaleRuntimeError.
 */
package com.CalreZa.KLNEKit.Manager

data class KLTailscaleExitNodeSelectionResult(
    val success: Boolean,
    val error: KLTailscaleRuntimeError? = null
)
