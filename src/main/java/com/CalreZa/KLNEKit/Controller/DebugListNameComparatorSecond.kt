/*
 * Sorts maps by their "name" entry, comparing strings case-sensitively; a missing or non-string
 * name throws.
 */
package com.CalreZa.KLNEKit.Controller

class DebugListNameComparatorSecond<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val mapA = a as Map<*,*>
        val mapB = b as Map<*,*>
        val nameA = mapA["name"] as String
        val nameB = mapB["name"] as String
        return compareValues(nameA, nameB)
    }
}
