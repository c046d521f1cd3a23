/*
 * Lists DoH3 services after a "DoH3: " prefix, each passed through DoH3ServiceFormatter; an empty
 * list leaves only the prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class DoH3ServicesNotice(
    private val services: List<String>,
) : () -> String {
    override fun invoke(): String {
        return "DoH3: ${
            services.joinToString(
                ", ",
                transform = DoH3ServiceFormatter,
            )
        }"
    }
}
