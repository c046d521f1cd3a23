package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import update.UpdateInfo

object DownloadDialog {

    /**
     * Both the dismiss button and the dialog's own dismiss request call onDismiss, so the two
     * behave alike.
     */
    @Composable
    fun showDownloadDialog(
        updateInfo: UpdateInfo,
        onDownload: () -> Unit,
        onOpenDetails: () -> Unit,
        onDismiss: () -> Unit,
    ) { ButtonComponents.alertDialog(
                onDismiss,
                { ButtonComponents.dialogButton(onDownload) },
                null,
                { ButtonComponents.dialogButton(onDismiss) },
                ComposableSingletons.dialogIcon,
                { UpdateDetails(updateInfo, onOpenDetails) },
                null,
                0L,
                0L,
                0L,
                0L,
                0f,
                null,
                )

    }

    var downloadLauncher: ImageVector? = null


}
