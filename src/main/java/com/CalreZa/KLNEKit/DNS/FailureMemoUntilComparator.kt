/*
 * Orders map entries by the until field of their KLDNSFailureMemo values, using compareValues.
 */
package com.CalreZa.KLNEKit.DNS

class FailureMemoUntilComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // These casts throw if an argument is not such an entry.
        val am = (a as Map.Entry<*, *>).value as KLDNSManager.KLDNSFailureMemo
        val bm = (b as Map.Entry<*, *>).value as KLDNSManager.KLDNSFailureMemo
        return compareValues(am.until, bm.until)
    }
}
