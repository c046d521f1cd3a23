/*
 * Pairs a list of per-frame maps with a flag saying whether they cover the whole payload.
 */
package com.CalreZa.KLNEKit.Manager

data class KLDumpFrameIndex(
    val frames: List<Map<String, Any?>>,
    val coversWholePayload: Boolean
)
