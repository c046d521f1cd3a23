/*
 * Renders one of three fixed button labels inside a RowScope, chosen by the variant each shared
 * instance was built with.
 */
package update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

// Label content for the download, later and skip-version buttons.
class UpdateButtonContent private constructor(private val variant: Int) {
    @Composable
    operator fun RowScope.invoke() {
        // Variant 2, and any other unlisted value, draws the smaller 13sp skip label.
        when (variant) {
            0 -> Text(UpdateUtils.getStringRes(R.string.upd_download))
            1 -> Text(UpdateUtils.getStringRes(R.string.upd_later))
            else -> Text(UpdateUtils.getStringRes(R.string.upd_skip_version), fontSize = 13.sp)
        }
    }

    companion object {
        /**
         * The private constructor limits instances to these three.
         */
        val downloadButton = UpdateButtonContent(0)
        val laterButton = UpdateButtonContent(1)
        val skipButton = UpdateButtonContent(2)
    }
}
