/*
 * Orders items, cast to KLTunnelRecord, by ascending id through compareValues.
 */
package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.Record.KLTunnelRecord

class HarExportIdComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((left as KLTunnelRecord).id, (right as KLTunnelRecord).id)
}
