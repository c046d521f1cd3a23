/*
 * Adds a tie-break to another comparator: when that comparator returns zero, the pairs fall back
 * to plain string order of their file names, so with equal values a.mmap comes before b.mmap.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File

class LoadLocalCacheThenBy<T>(private val previous: java.util.Comparator<Pair<File, Comparable<*>?>>) : java.util.Comparator<Pair<File, Comparable<*>?>> {
    override fun compare(o1: Pair<File, Comparable<*>?>, o2: Pair<File, Comparable<*>?>): Int {
        val first = previous.compare(o1, o2)
        if (first != 0) return first
        return ( (o1.first.name) ).compareTo( (o2.first.name) )
    }
}
