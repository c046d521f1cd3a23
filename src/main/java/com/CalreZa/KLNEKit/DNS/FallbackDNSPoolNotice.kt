/*
 * Joins the fallback pool entries with ", ", each shaped by FallbackDNSServerFormatter; an empty
 * list leaves only the "Fallback DNS pool: " prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class FallbackDNSPoolNotice(
    private val entries: List<String>,
) : () -> String {
    override fun invoke() = "Fallback DNS pool: ${
        entries.joinToString(
            ", ",
            transform = FallbackDNSServerFormatter,
        )
    }"
}
