package app.ui5

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.update.ChuteUpdateInfo
import com.calreza.chute.MainActivity

/**
 * Both constructors take the same three types; only the parameter order decides the kind, so
 * swapping arguments swaps the action.
 */
class UpdateDialogAction : () -> Any? {
    val kind: Int
    val activity: MainActivity
    val release: ChuteUpdateInfo
    val dialogState: MutableState<ChuteUpdateInfo?>

    // Skips the offered version and closes the dialog.
    constructor(
        activity: MainActivity,
        release: ChuteUpdateInfo,
        dialogState: MutableState<ChuteUpdateInfo?>,
    ) {
        kind = 1
        this.activity = activity
        this.release = release
        this.dialogState = dialogState
    }

    // Closes the dialog and opens the download link.
    constructor(
        dialogState: MutableState<ChuteUpdateInfo?>,
        activity: MainActivity,
        release: ChuteUpdateInfo,
    ) {
        kind = 0
        this.dialogState = dialogState
        this.activity = activity
        this.release = release
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The dialog closes first, so it is dismissed even when the view intent fails.
                dialogState.value = null
                // Swallows a start failure, such as a link that no installed app can open; the
                // result is discarded.
                runCatching {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)),
                    )
                }
            }
            else -> {
                val versionCode = release.versionCode
                // Saves the skipped version code in the "Chute_Update" preferences; apply writes
                // asynchronously.
                activity.applicationContext.applicationContext
                    .getSharedPreferences("Chute_Update", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("skipped_version_code", versionCode)
                    .apply()
                dialogState.value = null
            }
        }
        return Unit
    }
}
