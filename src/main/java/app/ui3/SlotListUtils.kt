/*
 * Walks group trees stored as flat index-encoded tables: one walk climbs parent links from a start
 * index, pairing each level's key with a value in a list, and another searches depth-first for a
 * group holding a given target. A wrapper makes any value serializable.
 */
package app.ui3

import u0.y1_2
import u0.s_2
import gk.g_2
import java.util.ArrayList

fun collectRange(
    table: y1_2,
    anchor: Int?,
    start: Int,
    anchorIndex: Int?
): List<Any?> {
    // A flagged table or one with no groups yields an empty list.
    if (table.w || table.p() == 0) return emptyList()
    val builder: bd.e_2 = f1.h_2(table)
    var currentGroup = anchorIndex ?: table.v.let { if (it >= 0) it else table.D(start, table.b) }
    var currentSlot: Any? = anchor ?: (table.i - table.M(table.r(start), table.b) + ((table.s?.b(start) as q.d0_2?)?.b ?: 0))
    var i = start
    // Climbs from start toward the root; each pass moves to the parent and stops once the parent
    // index is negative.
    while (i >= 0) {
        builder.p(table.N(i), currentSlot)
        currentSlot = table.b(i)
        i = currentGroup
        currentGroup = if (currentGroup >= 0) table.D(currentGroup, table.b) else currentGroup
    }
    return builder.b as ArrayList<Any?>
}

/**
 * Depth-first search over [start, end): each record spans 5 ints, and the value at offset 3 is
 * added to index to reach the next sibling. Children are searched recursively only when h(index)
 * holds, and the first match wins.
 */
fun findGroupIndex(group: g_2, target: s_2, start: Int, end: Int): Int? {
    val b = group.b
    var index = start
    while (index < end) {
        val nextIndex = index + b[index * 5 + 3]
        if (group.n(index) && group.m(index) == 206 && group.t(index, b) == u0.q_2.e) {
            val value = group.l(index, 0)
            if (value is u0.n_2 && value.a == target) {
                return index
            }
        }
        if (group.h(index)) {
            val childIndex = findGroupIndex(group, target, index + 1, nextIndex)
            if (childIndex != null) {
                return childIndex
            }
        }
        index = nextIndex
    }
    return null
}

/**
 * Values that already have either wrapper type pass through unchanged; other Serializable values
 * go into oa.m_2, and anything else is stored in a new oa.n_2.
 */
fun wrapSerializable(value: oa.l_2): oa.l_2 {
    return when (value) {
        is oa.n_2 -> value
        is oa.m_2 -> value
        is java.io.Serializable -> oa.m_2(value)
        else -> oa.n_2().apply { a = value }
    }
}

fun collectValues(group: g_2, index: Int, initial: Int?): ArrayList<Any?> {
    var result: Any? = initial
    val builder: bd.e_2 = f1.h_2(group)
    var currentIndex = index
    var parentIndex = group.u(index)
    var childIndex = group.d(index)
    // Each step records the current index's key with the value carried up from the level below;
    // the first entry uses initial.
    while (currentIndex >= 0) {
        builder.p((group.m as u0.v1_2).h(currentIndex), result)
        if (parentIndex >= 0) {
            val parent = group.u(parentIndex)
            val child = group.d(parentIndex)
            currentIndex = parentIndex
            parentIndex = parent
            result = childIndex
            childIndex = child
        } else {
            currentIndex = parentIndex
            result = childIndex
        }
    }
    return builder.b as ArrayList<Any?>
}
