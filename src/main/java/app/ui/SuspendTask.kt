/*
 * Runs one of six suspending jobs chosen by kind, reading its inputs from the untyped slots host,
 * request and first through fourth, each cast to the type that job expects. Kinds 0 and 1 write
 * the outcome of a GeoIP database update or a license certificate sync into Compose MutableState
 * holders. Kind 2 turns channel signals into animator duration scale readings while a content
 * observer is registered. Kinds 3 and 4 run a block after claiming a priority-checked slot and a
 * lock, and any other kind emits a block's value whenever snapshot state it read changes. Slots
 * that do not match the kind fail at the casts.
 */
package app.ui

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.Settings
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import app.chute.core.DatabaseInfo
import app.chute.core.GeoIpSource
import app.license.DeviceCertificate
import app.license.LicenseService
import app.license.LicenseState
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import errors.ErrorMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import l0.a0_2
import l0.b0_2
import s0.q_2
import s0.r_2
import spinner.MessageType
import u.u0_2
import java.util.concurrent.CancellationException

/**
 * The same slot means different things per kind; for example, first is a GeoIP MutableState for
 * kind 0 but a FlowCollector for kind 2 and the fallback kind.
 */
class SuspendTask(
    private val kind: Int,
    private val host: Any?,
    private val request: Any?,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?
) {

    suspend fun run(): Any? {
        // Any kind other than 0 to 4, including negative values, falls through to
        // collectSnapshots.
        return when (kind) {
            0 -> downloadGeoIp()
            1 -> refreshLicenseState()
            2 -> observeContent()
            3 -> runMutation()
            4 -> runMutationWithSecondMutex()
            else -> collectSnapshots()
        }
    }

    private suspend fun downloadGeoIp(): Any? {
        val activity = host as GeoIpDatabaseActivity
        val source = request as GeoIpSource
        // Any Throwable from updateDatabase is captured here and handled by the failure branch
        // below instead of escaping.
        val result = kotlin.runCatching {
            val context = activity.applicationContext
            withContext(Dispatchers.IO) {
                updateDatabase(context, source)
            }
        }
        // The result goes to a holder chosen by source: GEOIP writes first, and every other source
        // writes second.
        result.getOrNull()?.let { info ->
            if (source == GeoIpSource.GEOIP) {
                (first as MutableState<DatabaseInfo?>).value = info
            } else {
                (second as MutableState<DatabaseInfo?>).value = info
            }
            val message = activity.getString(
                R.string.geoip_database_updated,
                databaseDisplayName(activity, source)
            )
            GeoIpDatabaseActivity.showMessage(activity, message, MessageType.SUCCESS)
        }
        // Prefers the exception's own message and falls back to the generic failure text naming
        // the database.
        result.exceptionOrNull()?.let { cause ->
            val message = cause.message ?: activity.getString(
                /* resId = */ R.string.geoip_database_update_failed,
                /* ...formatArgs = */
                databaseDisplayName(activity, source)
            )
            GeoIpDatabaseActivity.showMessage(activity, message, MessageType.FAIL)
        }
        // This runs after both branches, so the matching in-progress flag (third for GEOIP, fourth
        // otherwise) is cleared whether the update succeeded or failed.
        if (source == GeoIpSource.GEOIP) {
            (third as MutableState<Boolean>).value = false
        } else {
            (fourth as MutableState<Boolean>).value = false
        }
        return kotlin.Unit
    }

    private suspend fun refreshLicenseState(): Any? {
        val context =
            host as LicenseActivity
        val state =
            first as MutableState<LicenseState>
        val refreshing =
            second as MutableState<Boolean>
        val error =
            third as MutableState<String?>
        val certificate =
            fourth as MutableState<DeviceCertificate?>
        val licenseState =
            state.value
        // An inactive license or a blank key clears all three outputs and skips the sync, so no
        // stale certificate or error outlives deactivation.
        if (!licenseState.isActive() || licenseState.key.isBlank()) {
            refreshing.value = false
            error.value = null
            certificate.value = null
            return kotlin.Unit
        }
        // refreshing is set before the sync and reset after it on both outcomes, because
        // runCatching keeps failures from escaping.
        refreshing.value = true
        error.value = null
        kotlin.runCatching {
            (request as LicenseService).syncCertificate()
        }
            .onSuccess {
                certificate.value = it
            }
            .onFailure { cause ->
                certificate.value = null
                // Error text falls through three sources: the localized message, then the raw
                // exception message, then the generic activation-failed string.
                error.value =
                    ErrorMessages.localizedMessage(cause, context)
                        ?: cause.message
                                ?: context.getString(R.string.lic_activated_failed)
            }
        refreshing.value = false
        return kotlin.Unit
    }

    private suspend fun observeContent(): Any? {
        val resolver =
            host as ContentResolver
        val uri =
            request as Uri
        val observer =
            second as ContentObserver
        val context =
            fourth as Context
        val collector =
            first as FlowCollector<Float>
        // notifyForDescendants is false, so only changes at this exact URI reach the observer.
        resolver.registerContentObserver(
            uri,
            false,
            observer
        )

        try {
            // Each channel element is only a wake-up signal whose content is ignored, and the loop
            // ends when the channel is closed.
            for (ignored in third as ReceiveChannel<*>) {
                // The setting is read fresh on every signal and defaults to 1.0 when it is unset.
                val scale =
                    Settings.Global.getFloat(
                        context.contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f
                    )
                collector.emit(scale)
            }
        } finally {
            // Unregistering in finally covers a throwing collector and cancellation, so the
            // observer cannot outlive the loop.
            resolver
                .unregisterContentObserver(
                    observer
                )
        }

        return kotlin.Unit
    }

    // A newer mutation of lower priority is refused; otherwise the running one is cancelled.
    private suspend fun runMutation():
            Any? {
        val factory =
            request as b0_2
        val scope = second as CoroutineScope
        // The new entry pairs host with the caller scope's Job, and the !! throws if that scope
        // has no Job.
        val mutator = a0_2(host as u0_2, scope.coroutineContext[Job]!!)
        val current = factory.a
        // If another caller replaces the slot between get and compareAndSet, the loop retries and
        // redoes the priority check against the newer entry.
        while (true) {
            val previous = current.get() as a0_2?
            if (previous != null && mutator.a.compareTo(previous.a) < 0) {
                throw CancellationException("Current mutation had a higher priority")
            }
            if (current.compareAndSet(previous, mutator)) {
                // The displaced entry's job is cancelled only after this caller wins the slot, so
                // a refused caller cancels nothing.
                previous?.b?.cancel(null)
                break
            }
        }
        // The lock serializes blocks, so this block waits until the previous holder, now
        // cancelled, leaves its own withLock.
        return factory.b.withLock {
            try {
                (first as suspend () -> Any?)
                    .invoke()
            } finally {
                // The slot is cleared only if it still holds this entry, so a newer caller's entry
                // is left in place.
                current.compareAndSet(mutator, null)
            }
        }
    }

    // Same as runMutation, for the other mutex type.
    private suspend fun runMutationWithSecondMutex():
            Any? {
        val factory =
            request as r_2
        val scope = second as CoroutineScope
        val mutator = q_2(host as u0_2, scope.coroutineContext[Job]!!)
        val current = factory.a
        while (true) {
            val previous = current.get() as q_2?
            if (previous != null && mutator.a.compareTo(previous.a) < 0) {
                throw CancellationException("Current mutation had a higher priority")
            }
            if (current.compareAndSet(previous, mutator)) {
                previous?.b?.cancel(null)
                break
            }
        }
        return factory.b.withLock {
            try {
                (first as suspend () -> Any?)
                    .invoke()
            } finally {
                current.compareAndSet(mutator, null)
            }
        }
    }

    // Emits the block's value, then again each time an applied change touches a state it read.
    private suspend fun collectSnapshots(): Any? {
        val collector = first as FlowCollector<Any?>
        val block = host as () -> Any?
        val readSet = MutableScatterSet<Any>()
        // Every state object read inside the block is recorded here, and these reads decide which
        // applied changes trigger a rerun.
        val readObserver: (Any) -> Unit = { readSet.add(it) }
        // With an unlimited buffer, trySend in the apply observer never drops a change set.
        val appliedChanges = Channel<Set<Any>>(Channel.UNLIMITED)
        // The observer is registered before the first evaluation, so changes applied during it are
        // queued rather than missed.
        val observerHandle = Snapshot.registerApplyObserver { changed, _ ->
            appliedChanges.trySend(changed)
        }
        try {
            // A read-only snapshot gives the block a consistent view, and dispose runs even when
            // the block throws.
            val firstSnapshot = Snapshot.takeSnapshot(readObserver)
            var lastValue = try {
                firstSnapshot.enter(block)
            } finally {
                firstSnapshot.dispose()
            }
            collector.emit(lastValue)
            while (true) {
                var found = false
                var changed = appliedChanges.receive()
                // Already-queued change sets are drained without suspending, so a burst causes at
                // most one rerun; for example, three queued sets that touch one read state lead to
                // a single evaluation.
                while (true) {
                    found = found || readSet.any { it in changed }
                    changed = appliedChanges.tryReceive().getOrNull() ?: break
                }
                if (found) {
                    // Clearing the reads before rerunning leaves only the latest evaluation's
                    // dependencies in the set.
                    readSet.clear()
                    val snapshot = Snapshot.takeSnapshot(readObserver)
                    val newValue = try {
                        snapshot.enter(block)
                    } finally {
                        snapshot.dispose()
                    }
                    // Equal results are not emitted again, so the collector sees only distinct
                    // consecutive values.
                    if (newValue != lastValue) {
                        lastValue = newValue
                        collector.emit(newValue)
                    }
                }
            }
        } finally {
            // The loop has no normal exit; it ends through cancellation or a collector failure,
            // and the apply observer is disposed in every case.
            observerHandle.dispose()
        }
    }
}
