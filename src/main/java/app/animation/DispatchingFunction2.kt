/*
 * Implements one two-argument function object whose behaviour is fixed by caseIndex, with capture
 * supplying the single captured value that each branch casts to the type it needs. A call
 * dispatches on caseIndex to one body. Some bodies render composable content with p1 as the
 * Composer, some forward to networking, tunnel, notification or license helpers, and the rest run
 * state-saving, snapshot-observation, flow-context and subscription-import logic inline. Branches
 * share no state; each changes only objects reached through capture or its arguments. Casts are
 * unchecked, so a mismatched argument fails inside the chosen branch.
 */
package app.animation

import androidx.collection.MutableScatterSet
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.collection.ScatterSetWrapper
import androidx.compose.runtime.composeRuntimeError
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.ReaderKind
import androidx.compose.runtime.snapshots.SnapshotMutableState
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.runtime.snapshots.StateObjectImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.lifecycle.lifecycleScope
import app.chute.core.TrafficBreakdownRow
import app.chute.tasks.TaskRunner
import app.download.SubscriptionDownload
import app.license.LicenseManager
import app.license.LicenseNotice
import app.license.LicenseRuntime
import app.license.LicenseState2
import app.license.NoticeStore
import app.provider.ProviderInfoRow
import app.provider.ProviderSection
import app.subscription.SubscriptionText
import app.tunnel.RuntimeLogLine
import app.tunnel.logEntryRow
import app.ui2.StatusKind
import app.ui2.StatusMessage
import app.ui2.ThemeDefaults
import app.ui5.Acknowledgement
import app.ui5.AcknowledgementItem
import app.ui5.ManualSection
import app.ui5.ManualSectionContent
import app.util2.AppServices
import app.util2.LicenseComponents
import app.util2.ProviderUi
import app.util2.showTrafficSummary
import com.CalreZa.KLNEKit.Network.HTTP3.KLURLSessionHTTP3Pool
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSession
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.calreza.chute.ChuteApplication
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import com.calreza.chute.onboarding.OnboardingWizardActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch

/**
 * Merged two-argument lambda: [caseIndex] selects the body and [capture] is its captured value.
 */
class DispatchingFunction2(
    val caseIndex: Int,
    val capture: Any?,
) : (Any?, Any?) -> Any? {

    /**
     * Discards the leading Int and takes capture before caseIndex, giving the same object as the
     * primary constructor with those two values.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(unusedTag: Int, capture: Any?, caseIndex: Int) : this(caseIndex, capture)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (caseIndex) {
        // Composable branches ignore p2 and pass updateChangedFlags of a fixed value as the
        // changed mask.
        0 -> showTrafficSummary(capture as TrafficBreakdownRow, p1 as Composer, updateChangedFlags(1))
        // This branch passes 7 to updateChangedFlags rather than 1, and renders the captured
        // ComposableLambda inside the themed surface.
        1 -> ThemeDefaults.ThemedSurface(capture as ComposableLambda, p1 as Composer, updateChangedFlags(7))
        // A null p2 is accepted here because the cast is to a nullable Exception.
        2 -> KLURLSessionHTTP3Pool.scheduleDidConnect(capture as KLURLSessionHTTP3Pool.Connection, p1 as Boolean, p2 as Exception?
        )
        // In this branch and the next, p2 is cast to a non-null Int, so a null p2 fails the cast.
        3 -> KLTUNManager.writePacketToIO(capture as KLTUNPacketIO, p1 as ByteArray, p2 as Int
        )
        4 -> KLTUNTCPSession.addSegmentPayload(capture as java.util.ArrayList<*>, p1 as ByteArray, p2 as Int
        )
        // Wraps a list saver: it runs the captured save function, then checks each element with
        // scope.canBeSaved before accepting the list.
        5 -> {
            val save = capture as (SaverScope, Any?) -> Any?
            val scope = p1 as SaverScope
            val list = save(scope, p2) as List<*>
            val size = list.size
            for (index in 0 until size) {
                val item = list[index]
                // Null elements pass, but the first element that cannot be saved aborts with its
                // index; for example, a failing third element reports index 2.
                if (item != null && !scope.canBeSaved(item)) {
                    throw IllegalArgumentException("item at index $index can't be saved: $item")
                }
            }
            // The list is copied into a new ArrayList; an empty result is saved as null, so
            // nothing is stored.
            if (list.isNotEmpty()) ArrayList(list) else null
        }
        // Wraps a Saver for MutableState: the inner value is saved with the captured saver and
        // wrapped in a new state that keeps the source state's mutation policy.
        6 -> {
            val original = capture as Saver<Any?, Any>
            val scope = p1 as SaverScope
            val state = p2 as MutableState<*>
            // Only snapshot-backed states expose a policy to copy, so any other implementation is
            // rejected.
            if (state !is SnapshotMutableState<*>) {
                throw IllegalArgumentException("If you use a custom MutableState implementation you have to write a custom Saver and pass it as a saver param to rememberSaveable()")
            }
            val saved = with(original) { scope.save(state.value) }
            // A null result means the inner saver stored nothing, and then the whole state is
            // skipped.
            if (saved != null) {
                mutableStateOf(saved, state.policy as SnapshotMutationPolicy<Any?>)
            } else {
                null
            }
        }
        // Apply-observer for a SnapshotStateObserver: it queues the applied set in pendingChanges,
        // then drains and, if that reports changes, hands notification to the observer's executor.
        7 -> {
            val observer = capture as SnapshotStateObserver
            val applied = p1 as Set<Any>
            val pendingChanges = observer.pendingChanges
            // This is a lock-free append. pendingChanges holds null, one Set, or a List of sets,
            // and the loop retries until compareAndSet beats concurrent appliers. For example,
            // with set A pending, applying B stores [A, B], and then C gives [A, B, C].
            while (true) {
                val old = pendingChanges.get()
                val updated: Any = when (old) {
                    null -> applied
                    is Set<*> -> listOf(old, applied)
                    is List<*> -> old + listOf(applied)
                    else -> composeRuntimeError("Unexpected notification")
                }
                if (pendingChanges.compareAndSet(old, updated)) {
                    break
                }
            }
            if (observer.drainChanges()) {
                observer.onChangedExecutor { observer.sendNotifications() }
            }
            Unit
        }
        // Delimiter finder: it searches case-sensitively from startIndex for any captured char and
        // returns the position with length 1, or null when none remains. For example, ',' on "a,b"
        // from 0 gives (1, 1).
        8 -> {
            val delimiters = capture as CharArray
            val sequence = p1 as CharSequence
            val startIndex = p2 as Int
            val index = sequence.indexOfAny(delimiters, startIndex, false)
            if (index >= 0) Pair(index, 1) else null
        }
        9 -> logEntryRow(capture as RuntimeLogLine, p1 as Composer, updateChangedFlags(1))
        10 -> ProviderUi.renderSection(capture as ProviderSection, p1 as Composer, updateChangedFlags(1))
        11 -> ProviderUi.renderInfoRow(capture as ProviderInfoRow, p1 as Composer, updateChangedFlags(1))
        12 -> KLNotificationCenter.addDelegateIfAbsent(
            capture as KLNotificationDelegate,
            p1 as String,
            p2 as CopyOnWriteArrayList<String>
        )
        13 -> LicenseComponents.RefreshingIndicator(capture as PaddingValues, p1 as Composer, updateChangedFlags(1))
        // Starts background verification of the state's license key, passing p2 as the record.
        14 -> {
            val manager = capture as LicenseManager
            val state = p1 as LicenseState2
            val record = p2 as String
            // Blank keys are skipped, and pendingKeys.add returns false for a key already present,
            // so repeat requests do nothing while that key stays in the set.
            val key = state.licenseKey
            // Each key is verified at most once at a time.
            if (!key.isBlank() && LicenseRuntime.pendingKeys.add(key)) {
                LicenseRuntime.executor.execute(TaskRunner(manager, key, record, 10))
            }
            Unit
        }
        15 -> {
            val application = capture as ChuteApplication
            NoticeStore.recordNotice(AppServices.of(application), p1 as LicenseNotice, p2 as String)
            Unit
        }
        // Fold step that compares one element of the emission context with the collector's
        // collectContext, where p1 is the running count. A matching element adds one, while a
        // differing non-Job element sets the count to Int.MIN_VALUE, which stays negative through
        // later increments.
        16 -> {
            val collector = capture as SafeCollector<*>
            var count = p1 as Int
            val element = p2 as CoroutineContext.Element
            val key = element.key
            val collectElement = collector.collectContext[key]
            if (key === Job) {
                val collectJob = collectElement as Job?
                // Walk up through scope coroutines to the job that actually emits.
                var job: Job? = element as Job?
                var emissionParentJob: Job? = null
                while (job != null) {
                    // Scope coroutines are passed through, so the walk stops at the collector's
                    // own job or at the first job that is not a ScopeCoroutine.
                    if (job === collectJob || job !is ScopeCoroutine<*>) {
                        emissionParentJob = job
                        break
                    }
                    job = job.parentHandle?.parent
                }
                // If the nearest non-scope ancestor is not the collector's job, the emission came
                // from another coroutine and is rejected.
                if (emissionParentJob !== collectJob) {
                    throw IllegalStateException(
                        "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of "
                            + emissionParentJob + ", expected child of " + collectJob
                            + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                    )
                }
                // A Job counts as a match only when the collector's context has one too; otherwise
                // the count is left unchanged.
                if (collectJob != null) {
                    count++
                }
            } else if (element !== collectElement) {
                count = Int.MIN_VALUE
            } else {
                count++
            }
            count
        }
        // Unlike the other composable branches, this call takes the flags before the Composer.
        17 -> (capture as OnboardingWizardActivity).WizardContent(updateChangedFlags(1), p1 as Composer)
        // Release step for a remembered value p2, with p1 ignored; a value can match several of
        // the checks below, and each matching check applies.
        18 -> {
            val dispatcher = capture as RememberEventDispatcher
            if (p2 is ComposeNodeLifecycleCallback) {
                var releasing = dispatcher.releasing
                // The releasing set is created on first use and stored back on the dispatcher.
                if (releasing == null) {
                    releasing = MutableScatterSet()
                    dispatcher.releasing = releasing
                }
                // Node lifecycle callbacks are both recorded as releasing and appended to the
                // current remembering list.
                releasing += p2
                dispatcher.currentRememberingList.add(p2)
            }
            if (p2 is RememberObserverHolder) {
                dispatcher.forgetting(p2)
            }
            if (p2 is RecomposeScopeImpl) {
                p2.release()
            }
            Unit
        }
        // Apply-observer for the Recomposer. Under stateLock, while the state is at least Idle,
        // changed objects go into snapshotInvalidations and deriveStateLocked supplies a
        // continuation or null; below Idle the changes are ignored.
        19 -> {
            val recomposer = capture as Recomposer
            val changed = p1 as Set<Any>
            val continuation = synchronized(recomposer.stateLock) {
                if (recomposer._state.value >= Recomposer.State.Idle) {
                    val invalidations = recomposer.snapshotInvalidations
                    // State objects not read with ReaderKind(1) are skipped, while every non-state
                    // object is kept; the ScatterSetWrapper path iterates its backing set
                    // directly.
                    if (changed is ScatterSetWrapper<*>) {
                        changed.set.forEach { item ->
                            if (item !is StateObjectImpl || item.isReadIn(ReaderKind(1))) {
                                invalidations.add(item)
                            }
                        }
                    } else {
                        for (item in changed) {
                            if (item is StateObjectImpl && !item.isReadIn(ReaderKind(1))) {
                                continue
                            }
                            invalidations.add(item)
                        }
                    }
                    recomposer.deriveStateLocked()
                } else {
                    null
                }
            }
            // The continuation resumes after the synchronized block has exited, so stateLock is no
            // longer held.
            continuation?.resume(Unit)
            Unit
        }
        // Forwards an applied set to the channel only when some member may be observed, meaning it
        // is a non-state object or a state object read with ReaderKind(4).
        20 -> {
            val appliedChanges = capture as SendChannel<Set<Any>>
            val changed = p1 as Set<Any>
            val maybeObserved = if (changed is ScatterSetWrapper<*>) {
                changed.set.any { it !is StateObjectImpl || it.isReadIn(ReaderKind(4)) }
            } else {
                changed.any { it !is StateObjectImpl || it.isReadIn(ReaderKind(4)) }
            }
            if (maybeObserved) {
                // trySend never suspends; if the channel is full or closed the attempt fails and
                // its result is ignored.
                appliedChanges.trySend(changed)
            }
            Unit
        }
        21 -> AcknowledgementItem(capture as Acknowledgement, p1 as Composer, updateChangedFlags(1))
        // Handles a confirmed URL dialog. It closes the dialog, normalizes the text, and then
        // either imports it as configuration text or starts a subscription download on
        // Dispatchers.IO with p2 as the index.
        22 -> {
            val activity = capture as ConfigurationSelectionActivity
            val url = p1 as String
            val index = p2 as Int
            activity.urlDialogVisible.value = false
            val input = SubscriptionText.normalize(url)
            // Input that is blank after normalization only closes the dialog.
            if (!input.isBlank()) {
                if (SubscriptionText.isConfiguration(input)) {
                    activity.importConfigurationText(input, "Subscription.conf")
                } else {
                    val feature = activity.getString(R.string.cfg_feature_downloading_subscription)
                    // The download runs only if ensureFeatureAvailable allows it, and the loading
                    // status is set before launch so it shows while the job runs.
                    if (activity.ensureFeatureAvailable(feature)) {
                        activity.progressState.value = StatusMessage(
                            StatusKind.LOADING,
                            activity.getString(R.string.cfg_downloading_subscription),
                            Float.POSITIVE_INFINITY,
                        )
                        activity.lifecycleScope.launch(Dispatchers.IO, block = SubscriptionDownload(input, activity, index, null))
                    }
                }
            }
            Unit
        }
        else -> ManualSectionContent(capture as ManualSection, p1 as Composer, updateChangedFlags(1))
    }
}
