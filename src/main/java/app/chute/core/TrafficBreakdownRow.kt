/*
 * One named traffic entry: upload, download and its share as a Double.
 */
package app.chute.core

internal data class TrafficBreakdownRow(
    val name: String,
    val upload: Long,
    val download: Long,
    val share: Double
)
