/*
 * Runs one of two suspendable jobs, chosen by the kind that each public constructor fixes. Kind 0
 * imports a configuration into the activity's repository, either by link or by fetching the link
 * as a URL and passing its UTF-8 text, then publishes the outcome on the main dispatcher. Kind 1
 * ends a stored Compose press and clears it. The Boolean picks the import path in one case and
 * Release versus Cancel in the other.
 */
package app.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import app.chute.core.LinkFiles
import app.ui.ConfigResultPublisher
import com.calreza.chute.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

class ConfigImportCoroutine2 private constructor(
    private val kind: Int,
    private val downloadMode: Boolean,
    private val target: Any?,
    private val source: Any?,
) {

    constructor(
        pressedInteraction: MutableState<PressInteraction.Press?>,
        released: Boolean,
        interactionSource: MutableInteractionSource?,
    ) : this(1, released, pressedInteraction, interactionSource)

    constructor(downloadMode: Boolean, activity: MainActivity, link: String) : this(0, downloadMode, activity, link)

    suspend fun invokeSuspend(): Any? {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                val link = source as String
                // Failures, including a missing repository, are handed to the publisher as a failed result.
                val configuration = runCatching {
                    if (downloadMode) {
                        LinkFiles.downloadFromLink(activity.configurationRepository, link, "Downloaded.conf")
                    } else {
                        // readBytes does the whole network read on this coroutine's current
                        // dispatcher; only the publishing below switches to Main.
                        LinkFiles.downloadFromUrl(activity.configurationRepository, link, URL(link).readBytes().toString(Charsets.UTF_8))
                    }
                }
                withContext(Dispatchers.Main) {
                    ConfigResultPublisher.publish(activity, configuration)
                }
                return Unit
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val holder = target as MutableState<PressInteraction.Press?>
                // With no press stored, nothing is emitted and the holder is left untouched.
                val configuration = holder.value ?: return Unit
                val listener = source as MutableInteractionSource?
                // Ends the pending press: released when the flag is set, cancelled otherwise.
                val outcome = if (downloadMode) PressInteraction.Release(configuration) else PressInteraction.Cancel(configuration)
                listener?.emit(outcome)
                // Clearing the holder makes a repeated invocation return at the null check instead
                // of emitting a second end event.
                holder.value = null
                return Unit
            }
        }
    }
}
