package app.ui3

import androidx.compose.runtime.Composable
import app.proxy.editor.FormComponents
import com.calreza.chute.R
import update.UpdateUtils
import java.util.NoSuchElementException

object HostRulesScreen {

  @Composable
  fun HostRulesContent(
    rules: ArrayList<Any?>,
    onAdd: () -> Unit,
    onEdit: (Any?) -> Unit,
    onDelete: (Any?) -> Unit,
    onDuplicate: (Any?) -> Unit,
    onReorder: (Any?, Any?) -> Unit,
  ) {
    // Move-down, reset and paste are turned off by passing null. Every other list action is
    // forwarded.
    FormComponents.EditableListPanel(
      title = UpdateUtils.getStringRes(R.string.el_screen_host_dns),
      items = rules,
      emptyStateMessage = UpdateUtils.getStringRes(R.string.el_no_host_rules),
      onAdd = onAdd,
      onEdit = onEdit,
      onDelete = onDelete,
      onReorder = onReorder,
      onDuplicate = onDuplicate,
      onMoveDown = null,
      onReset = null,
      onPaste = null,
    )
  }

  /**
   * An empty list throws NoSuchElementException rather than an index error.
   */
  fun lastItem(list: ArrayList<*>): Any? {
    if (list.isEmpty()) {
      throw NoSuchElementException()
    }
    return list[list.size - 1]
  }
}
