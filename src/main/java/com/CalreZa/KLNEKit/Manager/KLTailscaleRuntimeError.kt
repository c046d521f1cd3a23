/*
 * Pairs a KLTailscaleRuntimeErrorCode with a readable message.
 */
package com.CalreZa.KLNEKit.Manager

data class KLTailscaleRuntimeError(
    val code: KLTailscaleRuntimeErrorCode,
    val message: String
)
