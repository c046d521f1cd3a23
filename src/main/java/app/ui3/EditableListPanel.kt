package app.ui3

import androidx.compose.runtime.Composable
import app.proxy.editor.ConfigLineMapper
import app.proxy.editor.FormComponents

/**
 * Shows [FormComponents.EditableListPanel] with the configuration line mapper.
 */
object EditableListPanel {

    /**
     * onLoggerAppend defaults to doing nothing, so callers without a logger may leave it out.
     */
    @Composable
    fun EditableList(
        title: String,
        items: ArrayList<String>?,
        emptyText: String,
        onAdd: () -> Unit,
        onEdit: (String) -> Unit,
        onDelete: (String) -> Unit,
        onDuplicate: (String) -> Unit,
        onReorder: (Int, Int) -> Unit,
        onLoggerAppend: (String) -> Unit = {},
    ) {
        // The line mapper is always ConfigLineMapper; callers cannot choose another.
        FormComponents.EditableListPanel(
            title = title,
            items = items,
            emptyMessage = emptyText,
            onAdd = onAdd,
            onEdit = onEdit,
            onDelete = onDelete,
            onReorder = onReorder,
            onDuplicate = onDuplicate,
            lineMapper = ConfigLineMapper,
            onLoggerAppend = onLoggerAppend,
        )
    }
}
