/*
 * Adds one lazy-list item for each element of the list held in `items`, read at the time of the
 * call. `kind` selects which key, content-type and slot helpers are passed to `items`.
 */
package app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

class ListContentBuilder(private val items: State<*>, private val itemContent: (Any?) -> Unit, private val kind: Int) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        when (kind) {
            0 -> {
                val itemList = items.value as List<*>
                // The cast requires the state value to be a `List`. An empty list adds no items.
                scope.items(itemList.size, key = DispatchingLambda(3).takeIf { it != null }?.let { keyOf -> MultiCaseLambda(keyOf, 2, itemList) }, contentType = ListItemGetter(itemList, 2), itemContent = c1.f_2(-1091073711, ComposeSlotLambda(itemList, 0, itemContent), true))
            }
            else -> {
                val itemList = items.value as List<*>
                scope.items(itemList.size, key = DispatchFunction(12).takeIf { it != null }?.let { keyOf -> MultiCaseLambda(keyOf, 4, itemList) }, contentType = ListItemGetter(itemList, 3), itemContent = c1.f_2(-632812321, ComposeSlotLambda(itemList, 1, itemContent), true))
            }
        }
    }
}
