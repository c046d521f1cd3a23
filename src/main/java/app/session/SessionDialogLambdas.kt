/*
 * Holds fixed dialog content lambdas for sessions: a small muted message body and delete, cancel
 * and OK button labels, each reading its string resource when composed.
 */
package app.session

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

object SessionDialogLambdas {
  /**
   * Typed as a ColumnScope extension so it fits column-shaped content slots, while the buttons use
   * RowScope.
   */
  val sectionCard: (@Composable ColumnScope.() -> Unit) = {
    Text(
      stringResource(R.string.sess_missing_session_message),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 12.sp,
    )
  }

  val deleteButton: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.sess_delete)) }

  val cancelButton: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.sess_cancel)) }

  val okButton: (@Composable RowScope.() -> Unit) = { Text(stringResource(R.string.sess_ok)) }
}
