/*
 * Keeps a list of the requester nodes that are attached. When asked, it has each node in turn
 * bring a given layout region into view.
 */
package relocation

import collection.RequestVector

import layout.LayoutCoordinates

import scrolling.bringChildIntoView

class BringIntoViewRequester {
    val requests =
        RequestVector(arrayOfNulls<BringIntoViewRequesterNode>(16))

    /**
     * Asks every registered node, one after another, to bring [layoutCoordinates] into view.
     */
    public suspend fun bringIntoView(layoutCoordinates: LayoutCoordinates) {
        val content = requests.content
        val size = requests.size
        for (i in 0 until size) {
            // The backing array holds 16 slots that can be null. Only the first size entries are
            // read, and each of them is cast to a node.
            val node = content[i] as BringIntoViewRequesterNode
            // This call suspends, so each node finishes before the next one starts.
            bringChildIntoView(node) { layoutCoordinates }
        }
    }
}
