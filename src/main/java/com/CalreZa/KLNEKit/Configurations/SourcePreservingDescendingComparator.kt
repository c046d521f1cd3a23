/*
 * Compares Pair2 values by their Int first component with the arguments swapped. The result is
 * therefore the reverse of Clamp.compare(o1.first, o2.first). Elements of other types make the
 * casts throw.
 */
package com.CalreZa.KLNEKit.Configurations

import app.util2.Clamp
import tuples.Pair2

class SourcePreservingDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return Clamp.compare(
            (o2 as Pair2<*, *>).first as Int,
            (o1 as Pair2<*, *>).first as Int
        )
    }
}
