/*
 * Orders items by mode: modes 0 and 1 both cast to KLLine and compare getLineNum(), while any
 * other mode casts to File and compares lowercased names. Items of the wrong type for the mode
 * throw ClassCastException.
 */
package app.binding

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import java.io.File
import java.util.Comparator
import java.util.Locale

class SortComparator(val order: Int) : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        return when (order) {
            0 -> compareValues((first as KLLine).getLineNum(), (second as KLLine).getLineNum())
            1 -> compareValues((first as KLLine).getLineNum(), (second as KLLine).getLineNum())
            else -> {
                val firstName = (first as File).name
                val locale: Locale = java.util.Locale.US
                val firstLower = firstName.lowercase(locale)
                val secondLower = (second as File).name.lowercase(locale)
                compareValues(firstLower, secondLower)
            }
        }
    }
}
