/*
 * Uses c's result and breaks its ties by ascending integer value, so regions 7 and 3 with equal
 * RTT sort as 3, 7.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SelectFallbackThenBy<T>(private val c: Comparator<T>) : Comparator<T> {
    override fun compare(p0: T, p1: T) = c.compare(p0, p1).takeIf { it != 0 } ?: compareValues(
        (p0 as Number).toInt(),
        (p1 as Number).toInt()
    )
}
