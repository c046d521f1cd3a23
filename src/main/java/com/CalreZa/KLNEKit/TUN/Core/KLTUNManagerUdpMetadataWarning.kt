/*
 * Holds both UDP endpoints and the error, so the metadata-resolution warning text is built only
 * when invoked.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerUdpMetadataWarning(
    private val sourceHost: String,
    private val sourcePort: Int,
    private val destinationHost: String,
    private val destinationPort: Int,
    private val error: Throwable
) : () -> String {
    override fun invoke(): String {
        // For example, hosts "a" and "b", ports 1000 and 53 and error message "timeout" end the
        // text with "a:1000 -> b:53: timeout". A null message appears as "null".
        return "Failed to resolve TUN UDP connection metadata for " +
            "$sourceHost:$sourcePort -> " +
            "$destinationHost:$destinationPort: ${error.message}"
    }
}
