package app.ui3

import androidx.compose.runtime.Composable
import com.calreza.chute.R
import java.util.SortedSet

/**
 * Mock rules editor.
 */
@Composable

public fun MockRulesEditor(

	items: ArrayList<Any>,

	onAdd: () -> Unit,

	onEdit: (Any) -> Unit,

	onDelete: (Any) -> Unit,

	onDuplicate: (Any) -> Unit,

	onReorder: (Any, Any) -> Unit,

	) {

	// Callbacks are passed through unchanged, and the panel gets both texts from string resources
	// on every composition.
	EditableListPanel(

		title = getStringRes(R.string.el_screen_mock),

		items = items,

		emptyMessage = getStringRes(R.string.el_no_mock_rules),

		onAdd = onAdd,

		onEdit = onEdit,

		onDelete = onDelete,

		onReorder = onReorder,

		onDuplicate = onDuplicate,

		)

}

/**
 * Returns whether [elements] is ordered by a comparator equal to [comparator].
 * A sorted set without its own comparator counts as natural ordering.
 */
public fun hasSameComparator(

	comparator: Comparator<*>,

	elements: Collection<*>,

): Boolean {

	// A SortedSet with a null comparator is compared as pa.q_2.a. Any collection that is neither
	// type gives false, even if its ordering matches.
	val elementsComparator: Any? = when (elements) {

		is SortedSet<*> -> elements.comparator() ?: pa.q_2.a

		is pa.b0_2<*> -> (elements as pa.k_2<*>).d

		else -> return false

	}

	// Comparators are compared with equals, so two distinct instances can still match.
	return comparator == elementsComparator

}
