/*
 * Lazily explains that the requested record cache size is not allowed here and reports the value
 * used instead.
 */
package com.CalreZa.KLNEKit.DNS

internal class SpecialCacheSizeNotice(
    private val requested: Int,
    private val allowed: Int
) : (() -> String) {
    override fun invoke(): String =
        "DNS record cache size $requested is not allowed on this platform " +
            "(an unbounded cache inside the extension); using $allowed"
}
