/*
 * Fills a lazy list scope with one row per flattened log item. Each row is drawn by a
 * LogEntryRowContent that is built once per call, with the shared expanded set and the five
 * colours.
 */
package app.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import app.ui.DispatchingLambda
import app.ui.ListItemGetter

/** Lazy list content for the expandable log entries. */
class LogLinesListContent(
    private val items: List<ListItem>,
    private val state: MutableState<Set<Int>>,
    private val debugColor: Color,
    private val infoColor: Color,
    private val warnColor: Color,
    private val errorColor: Color,
    private val verboseColor: Color,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(lazyListScope: androidx.compose.foundation.lazy.LazyListScope) {
        val keyOf = DispatchingLambda(22)
        val items = items
        val rowContent = LogEntryRowContent(
            items,
            state,
            debugColor,
            infoColor,
            warnColor,
            errorColor,
            verboseColor,
        )
        // DispatchingLambda(22) derives each item's key, so keys must be unique across the list or
        // the lazy list rejects them. ListItemGetter supplies the content type.
        lazyListScope.items(
            count = items.size,
            key = { index -> keyOf(items[index]) },
            contentType = ListItemGetter(items, 7),
        ) { index ->
            rowContent(index)
        }
    }
}
