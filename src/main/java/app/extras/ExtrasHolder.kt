/*
 * Holds an insertion-ordered map of any keys and values; equality and hash depend only on that
 * map, and subclasses cannot change them.
 */
package app.extras

import java.util.LinkedHashMap

abstract class ExtrasHolder {
    @JvmField
    val extras: LinkedHashMap<Any?, Any?> = LinkedHashMap()

    final override fun equals(other: Any?): Boolean {
        return other is ExtrasHolder && extras == other.extras
    }

    final override fun hashCode(): Int {
        return extras.hashCode()
    }

    final override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }
}
