/*
 * Registers semantics actions under keys, caps a string at 127 characters, and walks a semantics
 * tree to report its scrollable nodes with their depth, bounds and coordinator.
 */
package app.ui3

import f2.o0

fun b.g0_2.bindSemanticsAction(key: b.q_2, action: (Any?) -> Any?) {
    a(key, b.h0_2(action))
}

private const val MAX_CHANNEL_ID_LENGTH = 127

internal fun truncateToLimit(s: String): String {
    // A 200-character string keeps only its first 127 characters.
    if (s.length <= MAX_CHANNEL_ID_LENGTH) return s
    return s.substring(0, MAX_CHANNEL_ID_LENGTH)
}

// Reports visible, non-empty descendants that have a scroll action and a positive scroll range;
// reported nodes are searched recursively, other nodes have their children queued.
fun traverseScrollableNodes(
    n: m2.n_2,
    depth: Int,
    onNode: l2.i
) {
    // An explicit stack that pops from the end gives a depth-first walk, taking the last child
    // first.
    val stack = ArrayList<m2.n_2>(16)
    stack.addAll(n.g(false, false))
    while (stack.isNotEmpty()) {
        val node = stack.removeAt(stack.size - 1)
        if (o0.i(node) || node.d.a.c(m2.q_2.i)) continue
        val coord = node.c()
            ?: throw com.google.android.gms.internal.measurement.f2_2.e("Expected semantics node to have a coordinator.")
        val bounds = roundToIntRect(c2.d1_2.e(coord))
        // Empty or inverted bounds are skipped, such as a rect with zero width where left equals
        // right.
        if (bounds.a >= bounds.c || bounds.b >= bounds.d) continue
        val hasScrollAction = run {
            val sp = m2.i.e
            node.d.a.g(sp) != null
        }
        @Suppress("UNCHECKED_CAST")
        val scrollAction = node.d.a.g(m2.q_2.t) as m2.h_2?
        val hasScrollValue = hasScrollAction && scrollAction != null &&
            ((scrollAction.b as () -> Any?).invoke() as Number).toFloat() > 0f
        if (hasScrollValue) {
            val entry = l2.j(node, depth + 1, bounds, coord)
            onNode.invoke(entry)
            // The recursion passes depth + 1, so scrollable nodes inside a reported node are
            // reported at depth + 2.
            traverseScrollableNodes(node, depth + 1, onNode)
        } else {
            stack.addAll(node.g(false, false))
        }
    }
}
