/*
 * Receives the ids chosen during a license restore and routes them by the restore mode of context.
 * Ordinal 0 goes to ComposeContentLambda.onRestoreSucceeded and ordinal 1 goes to
 * onRestoreFromStore. The class only carries the shared states, scope and services so they can be
 * passed along. Both callees receive the same selection state that this handler clears first.
 */
package app.ui5

import app.binding.ComposeContentLambda
import androidx.compose.runtime.MutableState
import com.calreza.chute.LicenseActivity
import events.EventSink
import kotlinx.coroutines.CoroutineScope
import app.license.LicenceService
import app.license.LicenseManager

class SelectedIdsHandler(
    val context: RestoreRequest,
    val selection: MutableState<Any?>,
    val activity: LicenseActivity,
    val status: MutableState<Any?>,
    val flag: MutableState<Any?>,
    val progress: MutableState<Any?>,
    val errors: u0.a1_2,
    val sync: LicenceService,
    val scope: CoroutineScope,
    val busy: MutableState<Any?>,
    val provider: LicenseManager,
    val message: MutableState<Any?>,
    val controller: EventSink,
    val result: MutableState<Any?>,
) : (List<String>) -> Unit {
    override fun invoke(ids: List<String>) {
        // Because selection is cleared before dispatch, the pending choice is gone even if the
        // called function throws.
        selection.value = null
        when (context.mode.ordinal) {
            0 -> {
                ComposeContentLambda.onRestoreSucceeded(
                    activity,
                    status,
                    flag,
                    progress,
                    errors,
                    sync,
                    scope,
                    busy,
                    provider,
                    message,
                    controller,
                    selection,
                    result,
                    ids,
                )
            }
            else -> {
                // Any mode with an ordinal above 1 throws NoWhenBranchMatchedException, so a new
                // mode needs its own branch here.
                if (context.mode.ordinal != 1) throw NoWhenBranchMatchedException()
                ComposeContentLambda.onRestoreFromStore(
                    controller,
                    activity,
                    errors,
                    scope,
                    busy,
                    provider,
                    message,
                    selection,
                    progress,
                    result,
                    ids,
                )
            }
        }
    }
}
