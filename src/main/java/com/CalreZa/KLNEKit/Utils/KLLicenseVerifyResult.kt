/*
 * Holds a license state, an optional info map and a high-water mark.
 */
package com.CalreZa.KLNEKit.Utils

data class KLLicenseVerifyResult(
    val state: KLLicenseState,
    val info: Map<String, Any?>?,
    val highWaterMark: Long,
)
