/*
 * Lazily formats the warning for a TUN connection whose metadata could not be resolved, naming
 * both endpoints and the cause.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class HandleOpenMetadataWarningThunk(
    private val sourceAddress: String,
    private val srcPort: Int,
    private val originalDestination: String,
    private val dstPort: Int,
    private val error: Throwable,
) : () -> String {
    override fun invoke(): String {
        return buildString {
            append("Failed to resolve TUN connection metadata for ")
            append(sourceAddress).append(":").append(srcPort)
            append(" -> ")
            append(originalDestination).append(":").append(dstPort)
            // A null error message is appended as the text null by StringBuilder.
            append(": ").append(error.message)
        }
    }
}
