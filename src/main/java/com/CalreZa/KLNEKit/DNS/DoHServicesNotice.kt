/*
 * Lists DoH services after a "DoH: " prefix, each passed through DoHServiceFormatter; an empty
 * list leaves only the prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class DoHServicesNotice(
    private val services: List<String>,
) : () -> String {
    override fun invoke(): String {
        return "DoH: ${
            services.joinToString(
                ", ",
                transform = DoHServiceFormatter,
            )
        }"
    }
}
