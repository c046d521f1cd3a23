/*
 * Walks a group table downward or upward. findGroupByKey searches a range depth-first for the
 * group that holds a given context. The two collect functions climb from a group to the root
 * through parent links and feed each group to a KeyCollector, paired with the anchor of the child
 * just visited. requireBundle fetches a nested saved-state Bundle or throws.
 */
package app.util2

import android.os.Bundle
import app.slots.ContextHolder
import app.slots.ContextRef
import app.slots.GroupReader
import app.slots.GroupWriter
import app.slots.SlotMarkers
import app.trace.KeyCollector

/**
 * Scans sibling groups in [start, end). Each group takes five ints in groups, and the int at
 * offset 3 is its size, so a group at 2 with size 4 has children at 3..5 and its next sibling at
 * 6.
 */
internal fun GroupReader.findGroupByKey(context: ContextRef, start: Int, end: Int): Int? {
    var k = start
    while (k < end) {
        val nextI = k + groups[k * 5 + 3]

        // 206 is the key of a reference group that holds a context
        if (hasObjectKey(k) && groupKey(k) == 206 &&
            objectKey(k, groups) == SlotMarkers.REFERENCE) {
            // A group is checked before its children, so the first match in table order is
            // returned and a matching parent wins over matches below it.
            val o = slot(k, 0) as? ContextHolder
            if (o != null && o.ref == context) {
                return k
            }
        }

        // Search children only if this group is marked
        if (containsMark(k)) {
            val found = findGroupByKey(context, k + 1, nextI)
            if (found != null) return found
        }

        // Skip to sibling
        k = nextI
    }

    // No group in the range holds the context.
    return null
}

internal fun requireBundle(key: String, bundle: Bundle): Bundle =
    bundle.getBundle(key) ?: throw IllegalArgumentException(
        "No valid saved state was found for the key '$key'. It may be missing, null, " +
            "or not of the expected type. This can occur if the value was saved with " +
            "a different type or if the saved state was modified unexpectedly."
    )

/**
 * Returns an empty list when the writer is closed or the table is empty. Otherwise it starts at
 * group and follows parent indices until it reaches a negative one, so the group, each ancestor
 * and the root are all reported.
 */
internal fun GroupWriter.collectNodeKeys(currentIndex: Int?, group: Int, parentGroup: Int?): List<Any?> {
    val table = this

    val isClosed = table.closed
    if (!isClosed && table.size() != 0) {
        val collector = KeyCollector(table)
        var contentEnd = if (parentGroup != null) parentGroup
        else table.parent.let { if (it >= 0) it else table.parentOf(group, table.groups) }

        // Without currentIndex, the position is the number of slots already written in group plus
        // any offset from sourceMap.
        var typeIndex: Any? = currentIndex ?: run {
            val priorSlots = table.currentSlot - table.dataIndex(table.groupIndexToAddress(group), table.groups)
            priorSlots + (table.sourceMap?.get(group)?.offset ?: 0)
        }

        var childIndex = group
        while (childIndex >= 0) {
            collector.onChildAdded(table.groupInfo(childIndex), typeIndex)
            // Each ancestor is reported with the anchor of the child it was reached from.
            typeIndex = table.anchor(childIndex)
            if (contentEnd >= 0) {
                val next = table.parentOf(contentEnd, table.groups)
                childIndex = contentEnd
                contentEnd = next
            } else {
                childIndex = contentEnd
            }
        }

        return collector.data
    }

    return emptyList()
}

/**
 * For example, group 7 with parent 3, whose parent is -1, reports (7, child) and then (3,
 * anchor(7)). The loop stops once currentIndex becomes -1.
 */
internal fun GroupReader.collectParentKeys(group: Int, child: Int?): ArrayList<Any?> {
    val table = this
    var currentIndex = group
    var nextNodeIndex: Any? = child
    var parentIndex = parent(currentIndex)
    var nextParentKey = anchor(currentIndex)

    val collector = KeyCollector(table)

    while (currentIndex >= 0) {
        collector.onChildAdded(slotTable.groupInfo(currentIndex), nextNodeIndex)

        if (parentIndex >= 0) {
            val previousNodeKey = anchor(parentIndex)
            val previousTopIndex = parent(parentIndex)
            nextNodeIndex = nextParentKey
            nextParentKey = previousNodeKey
            currentIndex = parentIndex
            parentIndex = previousTopIndex
        } else {
            nextNodeIndex = nextParentKey
            currentIndex = parentIndex
        }
    }

    return collector.data
}
