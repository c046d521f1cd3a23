/*
 * Produces a lazy-list builder that emits one NodeListItem row per node, handing each row the
 * whole list and its index along with the shared selection, callbacks and timestamp.
 */
package app.settings

import androidx.compose.foundation.lazy.LazyListScope

/**
 * With a null key, rows are keyed by position, so row state stays with an index rather than a node
 * when the list is reordered.
 */
fun nodeListRowContent(
    nodes: List<TailscaleNode>,
    onNodeSelected: (String) -> Unit,
    selectedNodeId: String?,
    onNodesLoaded: () -> Unit,
    connectTo: (String) -> Unit,
    now: Long,
): LazyListScope.() -> Unit = {
    items(nodes.size, key = null, contentType = { null }) { index ->
        NodeListItem(
            nodes = nodes,
            index = index,
            selectedNodeId = selectedNodeId,
            onNodeSelected = onNodeSelected,
            onNodesLoaded = onNodesLoaded,
            connectTo = connectTo,
            now = now,
        )
    }
}
