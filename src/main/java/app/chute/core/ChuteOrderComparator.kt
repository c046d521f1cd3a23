package app.chute.core

import java.io.File
import java.util.Locale

// kind 0: files by lower-cased name; kind 1: policy traffic by total bytes, largest first;
// otherwise: rows named "DIRECT" before all others.
class ChuteOrderComparator(private val kind: Int) : Comparator<Any?> {
    /**
     * Both arguments are cast to the type for this kind; any other element type throws
     * ClassCastException.
     */
    override fun compare(first: Any?, second: Any?): Int {
        return when (kind) {
            // Locale.US keeps lower-casing, and so the order, the same whatever the device locale.
            0 -> compareValues((first as File).name.lowercase(Locale.US), (second as File).name.lowercase(Locale.US))
            // The arguments are swapped so that the larger rx plus tx total sorts first.
            1 -> compareValues((second as ChutePolicyTrafficState).let { it.rxTotal + it.txTotal }, (first as ChutePolicyTrafficState).let { it.rxTotal + it.txTotal })
            else -> compareValues(!(first as TrafficBreakdownRow).name.equals("DIRECT", ignoreCase = true), !(second as TrafficBreakdownRow).name.equals("DIRECT", ignoreCase = true))
        }
    }
}
