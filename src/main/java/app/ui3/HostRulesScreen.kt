/*
 * Renders the host rule list through the shared editable list panel, forwarding the index-based
 * callbacks, and provides a helper that returns a list's last element.
 */
package app.ui3

import androidx.compose.runtime.Composable
import app.proxy.editor.FormComponents
import com.calreza.chute.R
import androidx.compose.ui.res.stringResource
import java.util.NoSuchElementException

object HostRulesScreen {

  @Composable
  fun HostRulesContent(
    lines: List<String>,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onDuplicate: (Int) -> Unit,
    onReorder: (Int, Int) -> Unit,
  ) {
    // onReorder is passed as the panel's onMove, so its two Int arguments are whatever the panel
    // supplies.
    FormComponents.EditableListPanel(
      title = stringResource(R.string.el_screen_host_dns),
      lines = lines,
      emptyText = stringResource(R.string.el_no_host_rules),
      onAdd = onAdd,
      onEdit = onEdit,
      onDelete = onDelete,
      onMove = onReorder,
      onDuplicate = onDuplicate,
    )
  }

  /**
   * Throws NoSuchElementException on an empty list rather than an index error; for [a, b, c] it
   * returns c.
   */
  fun lastItem(list: ArrayList<*>): Any? {
    if (list.isEmpty()) {
      throw NoSuchElementException()
    }
    return list[list.size - 1]
  }
}
