/*
 * Orders maps by their "name" entry as plain string comparison; a missing or non-string name fails
 * the cast and throws.
 */
package com.CalreZa.KLNEKit.Controller

class DebugListDirectoryComparator1<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val leftName = (left as Map<*, *>)["name"] as String
        val rightName = (right as Map<*, *>)["name"] as String
        return compareValues(leftName, rightName)
    }
}
