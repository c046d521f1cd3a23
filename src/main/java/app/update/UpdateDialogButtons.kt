/*
 * Draws the label text for one of three update dialog buttons, chosen by a variant number held in
 * shared instances.
 */
package app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

class UpdateDialogButtons(
    private val variant: Int,
) {
    companion object {
        val DOWNLOAD = UpdateDialogButtons(0)
        val LATER = UpdateDialogButtons(1)
        val SKIP = UpdateDialogButtons(2)
    }
    @Composable
    operator fun RowScope.invoke() {
        // Variants are matched against the companion instances; any value other than 0 or 1 shows
        // the skip label in a 13 sp font.
        when (variant) {
            DOWNLOAD.variant -> Text(stringResource(R.string.upd_download))
            LATER.variant -> Text(stringResource(R.string.upd_later))
            else -> Text(stringResource(R.string.upd_skip_version), fontSize = 13.sp)
        }
    }
}
