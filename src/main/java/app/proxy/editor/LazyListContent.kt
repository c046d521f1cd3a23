/*
 * Fills a list scope cast to b0.i. If items is empty, it first adds one entry built from
 * emptyMessage; otherwise, if filteredItems is empty, it adds one built from noMatchMessage. In
 * every case it then registers filteredItems.size entries through scope.b. Each entry comes from
 * one EditorListItem that receives the filtered list, the full list and every callback and state
 * held by the constructor.
 */
package app.proxy.editor

import app.ui.ButtonLabelLambda
import app.ui.ItemListAction
import app.ui.MultiCaseLambda

class LazyListContent(
    val items: List<Any?>,
    val filteredItems: ArrayList<Any?>,
    val emptyMessage: String,
    val noMatchMessage: String,
    val itemContent: di.c_2,
    val filterState: u0.v0_2,
    val sortState: u0.v0_2,
    val modifier: e1.w_2,
    val onItemClick: di.c_2,
    val enabled: Boolean,
    val spacing: Float,
    val onSelect: di.e_2,
    val footerContent: di.c_2,
    val onRemove: di.h_2,
    val headerContent: di.c_2,
    val trailingContent: di.c_2,
) : di.c_2 {

    override fun invoke(scope: Any?): Any {
        scope as b0.i
        val itemList = items
        val empty = itemList.isEmpty()
        val filtered = filteredItems
        // A single message item when there is nothing at all, or nothing left after filtering
        if (empty) {
            val emptyLabel = ButtonLabelLambda(emptyMessage, 4)
            b0.i.a(scope, c1.f_2(742456763, emptyLabel, true), 3)
        } else if (filtered.isEmpty()) {
            val noMatchLabel = ButtonLabelLambda(noMatchMessage, 5)
            b0.i.a(scope, c1.f_2(1614169188, noMatchLabel, true), 3)
        }
        val itemKey = ItemKeyFunction(4)
        // Neither message branch returns early, so scope.b still runs after a message entry; after
        // the no-match branch, size is 0.
        val size = filtered.size
        // The key and content-type lambdas are built over the same filtered list whose size goes
        // to scope.b.
        val keyLambda = MultiCaseLambda(itemKey, 20, filtered)
        val contentTypeLambda = ItemListAction(4, filtered)
        // filtered is passed twice here, with itemList supplying the unfiltered items next to it.
        val listItem = EditorListItem(
            filtered,
            itemContent,
            filterState,
            sortState,
            modifier,
            onItemClick,
            filtered,
            enabled,
            itemList,
            spacing,
            onSelect,
            footerContent,
            onRemove,
            headerContent,
            trailingContent,
        )
        scope.b(size, keyLambda, contentTypeLambda, c1.f_2(-632812321, listItem, true))
        return oh.x_2.a
    }
}
