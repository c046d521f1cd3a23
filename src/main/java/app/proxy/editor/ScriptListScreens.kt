/*
 * Builds the script list like the other editable lists but with an optional header: when the
 * caller supplies onConfirm, the header shows InvalidScriptLineDialog, whose decision goes to that
 * callback.
 */
package app.proxy.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.CalreZa.KLNEKit.Manager.LabelHandler
import com.calreza.chute.R

@Composable
fun scriptList(
    list: ArrayList<Any?>,
    onAdd: () -> Unit,
    onEdit: (KLScriptConfig?) -> Unit,
    onDelete: (KLScriptConfig?) -> Unit,
    onDuplicate: (KLScriptConfig?) -> Unit,
    onReorder: (List<KLScriptConfig?>, List<KLScriptConfig?>) -> Unit,
    onConfirm: ((Boolean) -> Unit)?,
) {
    val invalidMessage = getStringRes(R.string.el_error_invalid_script)
    val runLabel = getStringRes(R.string.el_script_run)
    // Keyed on the message, so recomposition reuses the same handler unless the localized text
    // changes.
    val labelHandler = remember(invalidMessage) { LabelHandler(invalidMessage, 6) }
    // A null onConfirm yields a null header, so the panel then shows no header content.
    val headerContent = onConfirm?.let { confirm -> @Composable {
        InvalidScriptLineDialog(confirmLabel = runLabel, onDecision = confirm)
    }}
    EditableListPanel(
        title = getStringRes(R.string.el_title_scripts),
        items = list,
        emptyMessage = getStringRes(R.string.el_no_scripts),
        onAdd = onAdd,
        onEdit = onEdit,
        onDelete = onDelete,
        onReorder = onReorder,
        onDuplicate = onDuplicate,
        labelProvider = labelHandler,
        detailProvider = null,
        headerContent = headerContent,
    )
}
