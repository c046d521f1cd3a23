/*
 * Orders pairs by the numeric "id" in each pair's first map; a missing or non-numeric id counts as
 * Long.MIN_VALUE, so it sorts first.
 */
package com.CalreZa.KLNEKit.Controller

class CurrentConnectionsIdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val i1 = ((o1 as Pair<*, *>).first as Map<*,*>)["id"] as? Number
        val i2 = ((o2 as Pair<*, *>).first as Map<*,*>)["id"] as? Number
        return compareValues(i1?.toLong() ?: Long.MIN_VALUE, i2?.toLong() ?: Long.MIN_VALUE)
    }
}
