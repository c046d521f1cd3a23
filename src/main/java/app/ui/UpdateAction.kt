/*
 * A callable for an update prompt that always clears the shared UpdateInfo state and then either
 * opens the download URL or records the version as skipped. The branch is fixed by which
 * constructor is used: (activity, item, state) means skip, (state, activity, item) means open.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calreza.chute.MainActivity
import androidx.compose.runtime.MutableState
import update.UpdateInfo

class UpdateAction : kotlin.jvm.functions.Function0<Unit> {
    // 0 opens the download link, 1 skips this version
    val mode: Int
    val activity: MainActivity
    val item: UpdateInfo
    val state: MutableState<UpdateInfo?>

    constructor(activity: MainActivity, item: UpdateInfo, state: MutableState<UpdateInfo?>) {
        // Only the parameter order tells the two constructors apart, so swapping the argument
        // order at a call site silently changes the action.
        mode = 1
        this.activity = activity
        this.item = item
        this.state = state
    }

    constructor(state: MutableState<UpdateInfo?>, activity: MainActivity, item: UpdateInfo) {
        mode = 0
        this.state = state
        this.activity = activity
        this.item = item
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                // The state is cleared before the launch, and runCatching discards any failure
                // from parsing or starting the view intent.
                state.value = null
                runCatching {
                    activity.startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse(item.downloadUrl)
                        )
                    )
                }
            }

            else -> {
                val prefs = activity.applicationContext.applicationContext.getSharedPreferences("Chute_Update", Context.MODE_PRIVATE)
                // Only one skipped version code is kept, so skipping a newer version overwrites
                // the previous one.
                prefs.edit().putInt("skipped_version_code", item.versionCode).apply()
                state.value = null
            }
        }
    }
}
