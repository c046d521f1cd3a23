/*
 * Pairs a nullable room value with a required switchShift value; equality compares both.
 */
package app.license

internal data class ChuteProUpsellSpace(
    val room: Int?,
    val switchShift: Int,
)
