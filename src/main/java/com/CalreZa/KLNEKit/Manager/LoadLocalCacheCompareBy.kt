/*
 * Orders file pairs by their second value through compareValues, so a null value sorts before any
 * non-null one.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File

class LoadLocalCacheCompareBy<T> : java.util.Comparator<Pair<File, Comparable<*>?>> {
    override fun compare(o1: Pair<File, Comparable<*>?>, o2: Pair<File, Comparable<*>?>): Int {
        return compareValues(o1.second, o2.second)
    }
}
