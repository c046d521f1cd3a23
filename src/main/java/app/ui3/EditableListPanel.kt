/*
 * Wraps FormComponents.EditableListPanel for a nullable list of strings, showing null as an empty
 * list and turning the panel's row indexes into the row's text before calling the given callbacks.
 */
package app.ui3

import androidx.compose.runtime.Composable
import app.proxy.editor.FormComponents

/**
 * Shows [FormComponents.EditableListPanel].
 */
object EditableListPanel {

    /**
     * onReorder is handed to the panel unchanged as onMove, so its two indexes mean whatever the
     * panel passes.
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
        // Rows are addressed by index in the panel; the callbacks here take the line itself.
        val lines = items ?: emptyList()
        // Each index is looked up in the list read at this composition, so index 1 of ["a", "b"]
        // calls onEdit("b"). Two equal lines reach the callbacks as the same string.
        FormComponents.EditableListPanel(
            title = title,
            lines = lines,
            emptyText = emptyText,
            onAdd = onAdd,
            onEdit = { onEdit(lines[it]) },
            onDelete = { onDelete(lines[it]) },
            onMove = onReorder,
            onDuplicate = { onDuplicate(lines[it]) },
        )
    }
}
