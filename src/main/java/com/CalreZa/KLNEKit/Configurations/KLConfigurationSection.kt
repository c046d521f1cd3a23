/*
 * Holds one parsed section: name, occurrence, line span, trimmed body, revision hash and read-only
 * reason.
 */
package com.CalreZa.KLNEKit.Configurations

data class KLConfigurationSection(
    val name: String,
    val occurrence: Int,
    val headerLine: String,
    val lineStart: Int,
    val lineEnd: Int,
    val content: String,
    val lineCount: Int,
    val revision: String,
    val readonlyReason: String?,
)
