/*
 * Shows the URL rewrite rule lines in a shared editable list panel, with the title and empty-state
 * text taken from string resources. The add, edit, delete and duplicate callbacks pass straight
 * through, and reordering is wired to onMove.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.proxy.editor.FormComponents
import com.calreza.chute.R

@Composable
fun RuleListContent(
    rules: List<String>,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDuplicate: (Int) -> Unit,
    onReorder: (Int, Int) -> Unit
) {
    FormComponents.EditableListPanel(
        title = stringResource(R.string.el_screen_url_rewrite),
        lines = rules,
        emptyText = stringResource(R.string.el_no_url_rewrite_rules),
        onAdd = onAdd,
        onEdit = onEdit,
        onDelete = onDelete,
        onMove = onReorder,
        onDuplicate = onDuplicate
    )
}
