/*
 * Holds optional process and app details for one connection; every field defaults to null.
 */
package com.CalreZa.KLNEKit.TUN.Platform

data class KLTUNConnectionMetadata(
    val processName: String? = null,
    val processPath: String? = null,
    val processIdentifier: Int? = null,
    val bundleIdentifier: String? = null,
    val displayName: String? = null,
)
