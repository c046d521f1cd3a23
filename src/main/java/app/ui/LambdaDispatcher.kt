/*
 * Runs one of many unrelated two-argument bodies chosen by caseId, which is fixed at construction;
 * capture is the only other state. Several cases forward capture and the Composer in p1 to
 * composable functions, with changed bits from updateChangedFlags. Others handle a subscription
 * import, packet and UDP flow callbacks, and text searches that return (index, length) pairs or
 * null. The rest are a saver that validates and copies its result, snapshot and recomposer change
 * handling, a flow context check, license dispatch and the release of remembered slot values. Any
 * caseId outside 0 to 20 falls through to the welcome screen body.
 */
package app.ui

import androidx.collection.MutableScatterSet
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.Composer
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.collection.ScatterSetWrapper
import androidx.compose.runtime.composeRuntimeError
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.snapshots.ReaderKind
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.runtime.snapshots.StateObjectImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.lifecycle.lifecycleScope
import spinner.ErrorInfo
import spinner.MessageType
import app.common.SectionCardScope
import app.convert.ImportUtils
import app.dashboard.RuntimeLogLine
import app.dashboard.RuntimeLogStore
import app.license.ConfigSource
import app.license.LicenseState
import app.license.SharedExecutors
import app.policy.LabeledRow
import app.policy.PolicySection
import app.background.DispatchRunnable
import app.ui3.OnboardWizardKt
import app.ui3.PolicyUi
import com.CalreZa.KLNEKit.ProxyServer.KLSocks5UDPRelay
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import com.calreza.chute.onboarding.OnboardingWizardActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

// Two-argument lambda bodies merged into one class; caseId selects the body.
class LambdaDispatcher(
    @JvmField val caseId: Int,
    @JvmField val capture: Any?,
) : (Any?, Any?) -> Any? {

    constructor(tag: Int, capture: Any?, caseId: Int) : this(caseId, capture)

    /**
     * Wraps a save function as case 7, which validates and copies whatever that function returns.
     */
    constructor(save: (Any?, Any?) -> Any?) : this(7, save)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseId) {
            // The composable forwarding cases take the Composer from p1 and ignore p2.
            0 -> Acknowledgements.AcknowledgementItem(capture as AcknowledgementItem, p1 as Composer, updateChangedFlags(
                1
            )
            )
            // Imports a subscription from the string in p1, using p2 as the mode passed on to the
            // fetch.
            1 -> {
                val activity = capture as ConfigurationSelectionActivity
                val raw = p1 as String
                val mode = p2 as Int
                activity.loading.value = false
                val url = ImportUtils.unwrapUrl(raw)
                // A blank URL after unwrapping ends the case with only the loading flag cleared.
                if (!url.isBlank()) {
                    // Share links are converted locally and saved under a fixed file name, without
                    // any download.
                    if (ImportUtils.isShareLink(url)) {
                        activity.convertAndSave(url, "Subscription.conf")
                    } else if (activity.startLoading(activity.getString(R.string.cfg_feature_downloading_subscription))) {
                        activity.state.value = ErrorInfo(kind = MessageType.LOADING, title = activity.getString(R.string.cfg_downloading_subscription), percent = Float.POSITIVE_INFINITY)
                        activity.lifecycleScope.launch(Dispatchers.IO, block = ConfigFetchCoroutine(url, activity, mode, null))
                    }
                }
                Unit
            }
            2 -> ManualScreen.ManualSection(capture as ManualSection, p1 as Composer, updateChangedFlags(
                1
            )
            )
            3 -> SectionCardScope.ControlSection(capture as ComposableLambda, p1 as Composer, updateChangedFlags(7))
            4 -> KLSocks5UDPRelay.onFlowRemoved(capture as KLSocks5UDPRelay, p1 as KLUDPFlowSession, p2 as KLUDPFlowRemovalReason)
            5 -> KLTUNManager.writePacket(capture as KLTUNPacketIO, p1 as ByteArray, p2 as Int)
            6 -> KLTUNTCPSession.collectPacket(capture as ArrayList<ByteArray>, p1 as ByteArray, p2 as Int)
            // Calls the wrapped save function and checks each item of its list against the
            // holder's registry before returning it.
            7 -> {
                val save = capture as (Any?, Any?) -> Any?
                val holder = p1 as SaveableHolder<*>
                val list = save(holder, p2) as List<*>
                for (index in list.indices) {
                    val item = list[index]
                    if (item != null) {
                        val registry = holder.registry
                        // Null items are skipped, and with no registry every item passes.
                        if (registry != null && !registry.canBeSaved(item)) {
                            throw IllegalArgumentException("item at index $index can't be saved: $item")
                        }
                    }
                }
                // An empty result yields null; otherwise the list is copied into a new ArrayList.
                // For example, if save returns [a, null] and the registry accepts a, the result is
                // the ArrayList [a, null].
                if (list.isNotEmpty()) ArrayList<Any?>(list) else null
            }
            // Adds the applied change set to the observer's pending changes without locking, then
            // sends notifications when there is work to drain.
            8 -> {
                val observer = capture as SnapshotStateObserver
                val changes = p1 as Set<Any?>
                val pendingChanges = observer.pendingChanges
                while (true) {
                    val old = pendingChanges.get()
                    // pendingChanges grows from a single set to a list of sets. For example, null
                    // plus S1 gives S1, then S1 plus S2 gives [S1, S2], and [S1, S2] plus S3 gives
                    // [S1, S2, S3].
                    val updated: Any = when (old) {
                        null -> changes
                        is Set<*> -> listOf(old, changes)
                        is List<*> -> old + listOf(changes)
                        else -> composeRuntimeError("Unexpected notification")
                    }
                    // The compareAndSet is retried while the slot still holds old. If another
                    // thread replaced it in between, the outer loop rebuilds updated from the new
                    // value, so no set is lost.
                    do {
                        if (pendingChanges.compareAndSet(old, updated)) {
                            // Notifications go through onChangedExecutor only when drainChanges
                            // reports that something was drained.
                            if (observer.drainChanges()) {
                                observer.onChangedExecutor.invoke { observer.sendNotifications() }
                            }
                            return Unit
                        }
                    } while (pendingChanges.get() === old)
                }
            }
            // Returns the first position at or after start of any captured char, paired with
            // length 1, or null when none occurs. For example, chars ';' and ',' in "a;b" from 0
            // give (1, 1).
            9 -> {
                val chars = capture as CharArray
                val text = p1 as CharSequence
                val start = p2 as Int
                text.indexOfAny(chars, start, ignoreCase = false)
                    .takeIf { it >= 0 }
                    ?.let { index -> Pair(index, 1) }
            }
            10 -> {
                val needle = capture as List<String>
                val text = p1 as CharSequence
                val start = p2 as Int
                // A single needle uses a plain indexOf. Several needles are tried at each index
                // from max(start, 0) through text.length, and at the lowest matching index the
                // first listed needle wins.
                val match: Pair<Int, String>? = if (needle.size == 1) {
                    val sole = needle.single()
                    text.indexOf(sole, start, ignoreCase = false)
                        .takeIf { it >= 0 }
                        ?.let { index -> Pair(index, sole) }
                } else {
                    var found: Pair<Int, String>? = null
                    for (index in maxOf(start, 0)..text.length) {
                        // A String receiver resolves to the String overload of regionMatches.
                        val matching = if (text is String) {
                            needle.firstOrNull { it.regionMatches(0, text, index, it.length, ignoreCase = false) }
                        } else {
                            needle.firstOrNull { it.regionMatches(0, text, index, it.length, ignoreCase = false) }
                        }
                        if (matching != null) {
                            found = Pair(index, matching)
                            break
                        }
                    }
                    found
                }
                // The result is the index paired with the matched needle's length. For example,
                // needles [ab, b] on "xab" from 0 find nothing at index 0, then ab at index 1,
                // giving (1, 2).
                match?.let { Pair(it.first, it.second.length) }
            }
            11 -> RuntimeLogStore.LogRow(capture as RuntimeLogLine, p1 as Composer, updateChangedFlags(
                1
            )
            )
            12 -> KLNotificationCenter.detachDelegate(capture as KLNotificationDelegate, p1 as String, p2 as CopyOnWriteArrayList<KLNotificationDelegate>)
            13 -> PolicyUi.renderSection(capture as PolicySection, p1 as Composer, updateChangedFlags(
                1
            )
            )
            14 -> PolicyUi.renderLabeledRow(capture as LabeledRow, p1 as Composer, updateChangedFlags(
                1
            )
            )
            // Checks one element of an emission context against the collector's collectContext and
            // returns the running count of matching elements.
            15 -> {
                val collector = capture as SafeCollector<*>
                val count = p1 as Int
                val element = p2 as CoroutineContext.Element
                val key = element.key
                val expected = collector.collectContext[key]
                // For the Job key, scoped coroutines are skipped so that an emission from a nested
                // scope of the collecting job still counts as the same job.
                val progress = if (key === Job) {
                    val collectJob = expected as Job?
                    var emissionParent = element as Job?
                    // Walk up through scoped coroutines until the collector's job or a plain job is reached.
                    while (emissionParent != null && emissionParent !== collectJob && emissionParent is ScopeCoroutine<*>) {
                        emissionParent = emissionParent.parent
                    }
                    // Any other parent job means the emission came from another coroutine, so an
                    // IllegalStateException with this message is thrown.
                    check(emissionParent === collectJob) {
                        "Flow invariant is violated:\n" +
                        "\t\tEmission from another coroutine is detected.\n" +
                        "\t\tChild of $emissionParent, expected child of $collectJob.\n" +
                        "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                        "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                    }
                    // A Job counts only when the collector has one. For example, a count of 2
                    // becomes 3 with a collect job, and stays 2 without one.
                    if (collectJob != null) count + 1 else count
                } else {
                    // A mismatching element returns Int.MIN_VALUE, which stays negative through
                    // any later +1 steps.
                    if (element !== expected) {
                        Int.MIN_VALUE
                    } else {
                        count + 1
                    }
                }
                progress
            }
            // Starts a background dispatch for the license key in p1's state, using the record
            // from p2.
            16 -> {
                val repository = capture as ConfigSource
                val state = p1 as LicenseState
                val record = p2 as String
                val key = state.key
                // inFlight.add returns false for a key already present, so a key is dispatched at
                // most once while it stays in the set; blank keys are never dispatched.
                if (!key.isBlank() && SharedExecutors.inFlight.add(key)) {
                    SharedExecutors.executor.execute(DispatchRunnable(repository, key, record, 11))
                }
                Unit
            }
            // Handles a value removed from a slot, treating it by type; a value may match more
            // than one check.
            17 -> {
                val dispatcher = capture as RememberEventDispatcher
                if (p2 is ComposeNodeLifecycleCallback) {
                    var releasing = dispatcher.releasing
                    // The releasing set is created lazily on the first node callback and then
                    // stored on the dispatcher for reuse.
                    if (releasing == null) {
                        releasing = MutableScatterSet()
                        dispatcher.releasing = releasing
                    }
                    releasing.add(p2)
                    dispatcher.currentRememberingList.add(p2)
                }
                if (p2 is RememberObserverHolder) {
                    // Remember observers are queued as forgetting so they receive their forgotten
                    // callback.
                    dispatcher.forgetting(p2)
                }
                if (p2 is RecomposeScopeImpl) {
                    p2.release()
                }
                Unit
            }
            // Records applied snapshot changes as recomposer invalidations while holding
            // stateLock.
            18 -> {
                val recomposer = capture as Recomposer
                val changed = p1 as Set<*>
                var continuation: CancellableContinuation<Unit>? = null
                synchronized(recomposer.stateLock) {
                    // Changes arriving before the recomposer reaches Idle are dropped.
                    if (recomposer._state.value >= Recomposer.State.Idle) {
                        val invalidations = recomposer.snapshotInvalidations
                        // State objects not read with ReaderKind(1) are skipped; any other item,
                        // including values that are not StateObjectImpl, is added.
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
                        continuation = recomposer.deriveStateLocked()
                    }
                }
                // The continuation from deriveStateLocked is resumed only after stateLock is
                // released, so resumed code never runs under the lock.
                continuation?.resume(Unit)
                Unit
            }
            // Forwards the whole change set to appliedChanges when any item is relevant; trySend
            // does not suspend.
            19 -> {
                val appliedChanges = capture as SendChannel<Set<*>>
                val changed = p1 as Set<*>
                // The scatter set branch returns right after the first relevant item, so each set
                // is sent at most once.
                if (changed is ScatterSetWrapper<*>) {
                    changed.set.forEach { item ->
                        if (item !is StateObjectImpl || item.isReadIn(ReaderKind(4))) {
                            appliedChanges.trySend(changed)
                            return Unit
                        }
                    }
                    return Unit
                }
                // Relevance means the item is not a StateObjectImpl, or it was read with
                // ReaderKind(4).
                if (changed.any { it !is StateObjectImpl || it.isReadIn(ReaderKind(4)) }) {
                    appliedChanges.trySend(changed)
                }
                Unit
            }
            // The wizard content takes its changed bits before the Composer, unlike the other
            // forwarding cases.
            20 -> (capture as OnboardingWizardActivity).WizardContent(updateChangedFlags(
                1
            ), p1 as Composer
            )
            else -> OnboardWizardKt.showWelcome(capture as (Any?) -> Unit, p1 as Composer, updateChangedFlags(1))
        }
    }
}
