/*
 * Shows the save button's label, with the number of changed entries formatted into the string
 * resource.
 */
package app.ui5

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

@Composable
internal fun RowScope.SaveButton(changedCount: Int) {
    Text(stringResource(R.string.applist_save_button, changedCount))
}
