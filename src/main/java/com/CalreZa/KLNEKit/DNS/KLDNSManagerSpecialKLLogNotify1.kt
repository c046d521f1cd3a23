/*
 * Formats a notice showing the rejected record cache size and the size used in its place, both
 * printed as given.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerSpecialKLLogNotify1(private val requested: Int, private val allowed: Int) : () -> String {
                override fun invoke(): String = "DNS record cache size $requested is not allowed on this platform (an unbounded cache inside the extension); using $allowed"
            }
