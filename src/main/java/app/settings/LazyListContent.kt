/*
 * Fills a lazy list. When the source items or the filtered entries are empty, a single padded
 * message row comes first; one row per entry always follows. Each row is keyed through
 * StringTransform(19) and drawn by ItemRow, which receives every constructor value.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.state.ListState
import com.CalreZa.KLNEKit.Utils.StringTransform
import u0.v0_2

class LazyListContent(
    val items: List<Any>,
    val entries: ArrayList<Any>,
    val emptyText: String,
    val noResultsText: String,
    val emptyContent: (Any) -> Unit,
    val query: v0_2<String>,
    val selection: v0_2<Set<String>>,
    val scrollState: ListState,
    val onItemClick: (Any) -> Unit,
    val enabled: Boolean,
    val spacing: Float,
    val arrangement: (Any, Any) -> Unit,
    val header: (Any) -> Unit,
    val footer: (Any, Any, Any) -> Unit,
    val itemContent: (Any) -> Unit,
    val placeholder: (Any) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyScope: LazyListScope) {
        // Empty source items win, so the no-results text shows only when items exist but entries
        // has none.
        if (items.isEmpty()) lazyScope.item { Text(emptyText, modifier = Modifier.padding(16.dp)) }
        else if (entries.isEmpty()) lazyScope.item { Text(noResultsText, modifier = Modifier.padding(16.dp)) }
        // This runs even after a message row is added; with no entries it adds nothing.
        lazyScope.items(entries, key = StringTransform(19)) { entry ->
            ItemRow(entry, emptyContent, query, selection, scrollState, onItemClick, entries, enabled, items, spacing, arrangement, header, footer, itemContent, placeholder)
        }
    }
}
