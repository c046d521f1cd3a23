/*
 * Joins the direct pool entries with ", ", each shaped by DirectDNSServerFormatter; an empty list
 * leaves only the prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class DirectDNSPoolNotice(
    private val entries: List<String>,
) : () -> String {
    override fun invoke() = "Direct DNS pool: ${
        entries.joinToString(
            ", ",
            transform = DirectDNSServerFormatter,
        )
    }"
}
