/*
 * Carries processed KLDBObject entries together with success and truncation flags.
 */
package com.CalreZa.KLNEKit.Manager

data class KLDBProcessResult(
    val objects: List<KLDBObject>,
    val success: Boolean,
    val truncated: Boolean
)
