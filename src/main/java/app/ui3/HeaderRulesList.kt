/*
 * Shows the header rewrite rules in a shared EditableListPanel, forwarding the add, edit, delete,
 * duplicate and reorder callbacks with index arguments. Also defines DelegatingTextBase, whose
 * toString is taken from another object.
 */
package app.ui3

import androidx.compose.runtime.Composable
import com.calreza.chute.R
import app.ui3.EditableListPanel

abstract class DelegatingTextBase {
    val kind: Int = 2

    /**
     * Since kind is always 2, every subclass must be a ta.t0_2, and the text comes from its b.
     */
    override fun toString(): String = when (kind) { 2 -> (this as ta.t0_2).b.toString() else -> super.toString() }
}

// ─── Header rewrite rules list ────────────────────────────────────────────────

@Composable
fun HeaderRulesList(rules: java.util.ArrayList<HeaderRewriteRule>?, onAdd: () -> Unit, onEdit: (Int) -> Unit, onDelete: (Int) -> Unit, onDuplicate: (Int) -> Unit, onReorder: (Int, Int) -> Unit) {
    EditableListPanel(
        title = getStringRes(R.string.el_screen_http_header),
        items = rules,
        onAdd = onAdd,
        onEdit = onEdit,
        onDelete = onDelete,
        onDuplicate = onDuplicate,
        onReorder = onReorder,
        emptyText = getStringRes(R.string.el_no_header_rewrite_rules)
    )
}
