/*
 * Array-slice helpers for collection code: one renders elements offset..offset+length as
 * bracketed, comma-separated text, printing the owning collection as a placeholder so its toString
 * cannot recurse, and another nulls a half-open range.
 */
package app.ui3

import app.ui.SourceCallback
import ni.a0_2

fun formatElements(elements: Array<Any?>, offset: Int, length: Int, self: ph.g_2): String {
    val sb = StringBuilder(2 + 3 * length)
    sb.append('[')
    for (i in 0 until length) {
        if (i > 0) sb.append(", ")
        val element = elements[offset + i]
        if (element === self) sb.append("(this Collection)") else sb.append(element)
    }
    sb.append(']')
    return sb.toString()
}

fun createBufferedFlow(source: a0_2): g3.l_2 {
    return DnsSettings.execute(SourceCallback(16, source))
}

fun clearRange(from: Int, to: Int, array: Array<Any?>) {
    for (i in from until to) {
        array[i] = null
    }
}
