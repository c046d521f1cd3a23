/*
 * Orders Pair2 values by their first component read as Int, through Clamp.compare. A non-Pair2
 * element, or a first component that is not an Int, makes the cast throw.
 */
package com.CalreZa.KLNEKit.Configurations

import app.util2.Clamp
import tuples.Pair2

class ServerEndpointSignatureComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val pair1 = o1 as Pair2<*, *>
        val pair2 = o2 as Pair2<*, *>
        return Clamp.compare(pair1.first as Int, pair2.first as Int)
    }
}
