/*
 * Provides shared button labels as RowScope composables that each render one localized Text, so a
 * caller can pass one directly as a button's content slot.
 */
package app.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

/** `TextButton` 내용으로 쓰는 라벨들. */
object ButtonContent {

    /**
     * Each label resolves its text through stringResource during composition, so it follows the
     * current locale.
     */
    val purchaseLicenseButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.lic_purchase_license),
        )
    }

    /**
     * Drawn in the theme's error color, as is the seat confirmation label.
     */
    val removeDeviceButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.lic_device_remove),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val lockButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.lic_manage_lock),
        )
    }

    val confirmSeatButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.lic_seat_confirm),
            color = MaterialTheme.colorScheme.error,
        )
    }

    val closeButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.set_close),
        )
    }

    /**
     * dismissButton and cancelButton render the same string, set_cancel, while closeButton uses
     * set_close.
     */
    val dismissButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.set_cancel),
        )
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.set_cancel),
        )
    }
}
