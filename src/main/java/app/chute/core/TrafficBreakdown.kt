/*
 * Traffic totals with per-name rows. defaultSort puts the highest upload plus download first, then
 * sorts by name ignoring case, then by exact name.
 */
package app.chute.core

internal data class TrafficBreakdown(
    val upload: Long,
    val download: Long,
    val rows: List<TrafficBreakdownRow>
) {
    companion object {
        val defaultSort: Comparator<TrafficBreakdownRow> =
            compareByDescending<TrafficBreakdownRow> { it.download + it.upload }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                .thenBy { it.name }
    }
}
