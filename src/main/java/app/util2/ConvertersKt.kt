/*
 * Three small helpers. One wraps an enum array as EnumEntries. One passes through a la.l_2 value
 * or puts it in a wrapper. One rounds a Compose Rect to integer bounds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util2

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntRect
import java.io.Serializable
import kotlin.enums.EnumEntries
import kotlin.enums.EnumEntriesList

fun <E : Enum<E>> enumEntriesOf(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)

/**
 * A la.n_2 or la.m_2 value comes back as it is. Another Serializable value goes into a new la.m_2,
 * and anything else is stored in field a of a new la.n_2.
 */
fun ensureSerializable(delegate: la.l_2): la.l_2 {
    if (delegate is la.n_2) {
        return delegate
    }
    if (delegate is la.m_2) {
        return delegate
    }
    return if (delegate is Serializable) {
        la.m_2(delegate)
    } else {
        val supplier = la.n_2()
        supplier.a = delegate
        return supplier
    }
}

/**
 * Math.round on a Float rounds half up, so 2.5 becomes 3 and -2.5 becomes -2.
 */
fun Rect.toIntRect(): IntRect =
    IntRect(Math.round(this.left), Math.round(this.top), Math.round(this.right), Math.round(this.bottom))
