/*
 * Orders maps by comparing their "name" strings; an entry without a string name throws from the
 * cast instead of sorting.
 */
package com.CalreZa.KLNEKit.Controller

class DebugListDirectoryComparator2<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val leftName = (left as Map<*, *>)["name"] as String
        val rightName = (right as Map<*, *>)["name"] as String
        return compareValues(leftName, rightName)
    }
}
