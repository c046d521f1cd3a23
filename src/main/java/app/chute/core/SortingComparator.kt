package app.chute.core

import java.io.File
import java.util.Comparator
import java.util.Locale

// Mode 0 orders files by their lower-cased name; any other mode orders policy traffic
// states by total bytes (rx + tx), largest first.
internal class SortingComparator(val mode: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return when (mode) {
            0 -> compareValues((a as File).name.lowercase(Locale.US), (b as File).name.lowercase(Locale.US))
            else -> {
                val second = b as ChutePolicyTrafficState
                val first = a as ChutePolicyTrafficState
                // Arguments are swapped so larger totals come first; totals 500 and 200 compare as
                // positive, placing 500 ahead.
                compareValues(second.rxTotal + second.txTotal, first.rxTotal + first.txTotal)
            }
        }
    }
}
