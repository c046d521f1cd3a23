/*
 * Holds composable, row-scoped label lambdas that callers pass straight in as a button's content
 * slot. Each label reads its localized text from string resources when it is composed. The edit
 * and delete labels use a smaller 12sp font, and the delete label is drawn in the theme's error
 * color.
 */
package remote.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

/** Button labels used on the remote dashboard */
internal object RemoteButtonContent {
    /**
     * The semibold weight sets this label apart from the others. The connection card passes it as
     * the content of its outlined web UI button.
     */
    val webUiButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_open_web_ui), fontWeight = FontWeight.SemiBold)
    }

    val refreshButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_refresh))
    }

    val addProfileButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_add_profile))
    }

    val editButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_edit), fontSize = 12.sp)
    }

    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_delete), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }

    val saveButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_save))
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remote_cancel))
    }
}
