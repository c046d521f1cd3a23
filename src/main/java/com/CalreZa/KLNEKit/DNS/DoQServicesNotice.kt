/*
 * Lists DoQ services after a "DoQ: " prefix, each passed through DoQServiceFormatter; an empty
 * list leaves only the prefix.
 */
package com.CalreZa.KLNEKit.DNS

internal class DoQServicesNotice(
    private val services: List<String>,
) : () -> String {
    override fun invoke(): String {
        return "DoQ: ${
            services.joinToString(
                ", ",
                transform = DoQServiceFormatter,
            )
        }"
    }
}
