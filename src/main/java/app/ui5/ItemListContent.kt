/*
 * Supplies the body of a lazy list as a plain function object, so a LazyColumn can take it as its
 * content lambda. invoke adds one item per entry in items and sends each row index to
 * ListRowContent, together with the read-only flag and the row callback.
 */
package app.ui5

import androidx.compose.foundation.lazy.LazyListScope
import app.animation.ListItemLookup
import app.onboarding.DispatchLambda
import app.state.ContentLambda

// LazyColumn content for the item lists; the variant selects key, content type and row layout.
internal class ItemListContent(
    private val items: List<Any?>,
    private val readOnly: Boolean,
    private val rowContent: (Any?) -> Unit,
    private val variant: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Variant 0 builds its key and content-type helpers with 7, 2 and 7 and uses row layout 0.
        // Every other value, not just 1, takes the 15, 6 and 10 set and layout 1.
        when (variant) {
            0 -> scope.items(
                count = items.size,
                key = ListItemLookup(DispatchLambda(7), 2, items),
                contentType = ContentLambda(items, 7),
                itemContent = { index -> ListRowContent(items, readOnly, rowContent, 0, index) },
            )
            else -> scope.items(
                count = items.size,
                key = ListItemLookup(DispatchLambda(15), 6, items),
                contentType = ContentLambda(items, 10),
                itemContent = { index -> ListRowContent(items, readOnly, rowContent, 1, index) },
            )
        }
    }
}
