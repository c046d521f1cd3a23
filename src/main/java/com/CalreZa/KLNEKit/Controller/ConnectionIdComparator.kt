/*
 * Orders pairs whose first element is a map by that map's numeric "id" as a Long; an id that is
 * missing or not a number sorts first, as Long.MIN_VALUE.
 */
package com.CalreZa.KLNEKit.Controller

class ConnectionIdComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val leftId = ((left as Pair<*, *>).first as Map<*, *>)["id"]
        val leftValue = (leftId as? Number)?.toLong() ?: Long.MIN_VALUE
        val rightId = ((right as Pair<*, *>).first as Map<*, *>)["id"]
        val rightValue = (rightId as? Number)?.toLong() ?: Long.MIN_VALUE
        return compareValues(leftValue, rightValue)
    }
}
