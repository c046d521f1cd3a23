/*
 * Orders KLTunnelRecord values by their id; elements of any other type throw ClassCastException.
 */
package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.Record.KLTunnelRecord

class TunnelRecordIdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as KLTunnelRecord).id, (o2 as KLTunnelRecord).id)
    }
}
