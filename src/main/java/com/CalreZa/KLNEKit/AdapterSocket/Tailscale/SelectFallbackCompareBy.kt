package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

// Regions without a measured RTT sort after all measured ones.
internal class SelectFallbackCompareBy<T>(private val rtts: Map<Int, Long>): Comparator<T> {
    /**
     * Precondition: elements must be Numbers; rtts {1:40} orders region 1 before 2.
     */
    override fun compare(p0: T, p1: T) = compareValues(
        rtts[(p0 as Number).toInt()] ?: Long.MAX_VALUE,
        rtts[(p1 as Number).toInt()] ?: Long.MAX_VALUE
    )
}
