package app.binding

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import java.io.File
import java.util.Comparator
import java.util.Locale

/**
 * Orders 0 and 1 both sort by line number ascending. Any other order sorts files by name, ignoring
 * case.
 */
class SortComparator(val order: Int) : Comparator<Any?> {
    override fun compare(o: Any?, o2: Any?): Int {
        return when (order) {
            0 -> compareValues((o as KLLine).getLineNum(), (o2 as KLLine).getLineNum())
            1 -> compareValues((o as KLLine).getLineNum(), (o2 as KLLine).getLineNum())
            else -> {
                val name1 = (o as File).name
                // A fixed locale keeps the name ordering the same on every device locale.
                val locale1: Locale = java.util.Locale.US
                val name1Lower = name1.lowercase(locale1)
                val name2Lower = (o2 as File).name.lowercase(locale1)
                compareValues(name1Lower, name2Lower)
            }
        }
    }
}
