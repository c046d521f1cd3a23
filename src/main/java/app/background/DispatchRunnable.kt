/*
 * Runs one of several small background jobs chosen by kind. The constructors store a target, two
 * arguments and a kind, and run() casts those three values to whatever types the chosen branch
 * needs. The jobs include completing a result future, finishing a work record and telling
 * listeners, starting work, refreshing or failing a foreground notification, setting a crash key,
 * cancelling work by name, loading font metadata, reporting a license recheck, ending a view
 * transition and refilling a layout pass. Instances share no state with each other; each branch
 * touches only the objects it was given.
 */
package app.background

import android.content.Context
import android.database.Cursor
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl

import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.calreza.chute.license.KLNativeUtil

import app.actions.QueuedAction
import app.callbacks.DispatchCallback
import app.compat.FontConfigFactory
import app.compat.MetadataLoadCallback
import app.compat.WorkCanceller
import app.transport.ConfigurationRepository
import app.crash.CrashReporter
import app.crashdata.KeyValueStore
import app.diagnostics.DiagnosticsReporter
import app.dispatch.BatchDispatcher
import app.fonts.ExecutorCallback
import app.fonts.FontMetadataLoader
import app.fonts.MetadataLoader
import app.futures.FutureWrapper
import app.futures.ResultFuture
import app.layout.LayoutBlock
import app.layout.LayoutPass
import app.license.ConfigSource
import app.license.SharedExecutors
import app.mapping.WorkMapper
import app.query.PreparedQuery
import app.transitions.EffectsController
import app.transitions.TransitionEffect
import app.vpn2.RunState
import app.vpn2.VpnNotificationController
import app.widgets.LayoutHost
import app.work.ExecutionListener
import app.work.OperationTracker
import app.work.StartToken
import app.work.WorkLauncher
import app.work.WorkRecord

import java.util.ArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one of several small tasks, selected by [kind], on the captured values.
 */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val argument1: Any?,
    @JvmField val argument2: Any?,
    @JvmField val kind: Int,
) : Runnable {
    /**
     * Pairs a cancel flag, a future and a lambda with kind 1, so run() stores the lambda's return
     * value in the future.
     */
    constructor(cancelled: AtomicBoolean, future: ResultFuture, action: Function0<*>) : this(cancelled, future, action, 1)
    /**
     * Builds a kind 5 job, which refreshes the controller's notification from the texts the two
     * lambdas return.
     */
    constructor(controller: VpnNotificationController, download: Function0<*>, status: Function0<*>) : this(controller, download, status, 5) {
        val state = RunState.STOPPED
    }

    /**
     * Every branch reads target, argument1 and argument2 through unchecked casts, so the caller
     * must pass the exact types that branch expects, and any kind outside 0 to 12 falls to the
     * layout-pass branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val cancelled = target as AtomicBoolean
                val future = argument1 as ResultFuture
                val action = argument2 as QueuedAction
                // A set cancel flag skips the action and leaves the future unset.
                if (!cancelled.get()) {
                    try {
                        action.invoke()
                        // Completes with null because the queued action yields no result; any
                        // Throwable, errors included, goes into the future instead of escaping the
                        // executor thread.
                        future.set(null)
                    } catch (e: Throwable) {
                        future.setException(e)
                    }
                }
            }

            1 -> {
                val cancelled = target as AtomicBoolean
                val future = argument1 as ResultFuture
                val action = argument2 as Function0<*>
                if (!cancelled.get()) {
                    try {
                        future.set(action.invoke())
                    } catch (e: Throwable) {
                        future.setException(e)
                    }
                }
            }

            2 -> {
                val launcher = target as WorkLauncher
                val wrapper = argument1 as FutureWrapper
                val workRecord = argument2 as WorkRecord
                // Defaults to true, so an interrupted wait or a failed future still reports the
                // work to listeners with outcome true.
                var outcome = true
                try {
                    outcome = wrapper.future.get() as Boolean
                } catch (_: InterruptedException) {
                } catch (_: ExecutionException) {
                }
                // Holding the launcher's lock keeps the record check, the removal and the listener
                // calls together relative to other code locking the same object.
                synchronized(launcher.lock) {
                    val workId = WorkMapper.toWorkId(workRecord.workSpec)
                    val workSpecId = workId.workSpecId
                    // Removes the entry only if it is still this exact record; a different record
                    // stored under the same id stays in place.
                    if (launcher.getRecord(workSpecId) === workRecord) {
                        launcher.removeRecord(workSpecId)
                    }
                    WorkLogger.get()
                    val listeners = launcher.listeners
                    // Every listener gets the work id and outcome, even when the record was not
                    // removed.
                    for (index in 0 until listeners.size) {
                        (listeners[index] as ExecutionListener).onExecuted(workId, outcome)
                    }
                }
            }

            // Hands the token and task to the repository's launcher, which must be a WorkLauncher.
            3 -> {
                val manager = target as ConfigurationRepository
                val token = argument1 as StartToken
                val task = argument2 as LocalLookupTask
                (manager.launcher as WorkLauncher).startWork(token, task)
            }

            4 -> KLSJSEngine.runDispatchFireTimer(
                target as KLSJSEngine,
                argument1 as KLSJSEngine.Execution,
                argument2 as String
            )

            5 -> {
                val tracker = target as VpnNotificationController
                // This branch always reports RUNNING; the controller's flags and the two lambdas
                // decide whether anything is posted.
                val state = RunState.RUNNING
                val download = argument1 as Function0<*>
                val status = argument2 as Function0<*>
                // Nothing is refreshed once the controller is closed, before its foreground start,
                // or after an earlier refresh failed and set notificationShown.
                if (tracker.closed || !tracker.foregroundStarted || tracker.notificationShown) {
                    return
                }
                val dedup = tracker.stateTracker
                // The clock read and last-state check happen under the tracker's lock so two
                // concurrent refreshes cannot both pass the throttle; e.g. a RUNNING update at
                // 10000 ms and now 12500 ms gives 2500 < 3000 and returns, while 13000 ms
                // proceeds.
                synchronized(dedup) {
                    val nowMs = ((dedup.clock as Function0<*>).invoke() as Number).toLong()
                    if (state == dedup.lastState && nowMs - dedup.lastUpdateMs < 3000L) {
                        // Skip refreshes of the same state within 3 seconds.
                        return
                    }
                    // State and time are recorded before the texts are built, so a refresh that
                    // later fails or finds no change still restarts the 3-second window.
                    dedup.lastState = state
                    dedup.lastUpdateMs = nowMs
                }
                try {
                    val downloadText = download.invoke() as String
                    val uploadText = status.invoke() as String
                    val nextState = Triple(state, downloadText, uploadText)
                    // Triple equality compares the state and both texts, so identical readings
                    // post nothing and leave currentState unchanged.
                    if (tracker.currentState != nextState) {
                        // Uses id 1001, the same id as the failure notice in kind 6, so each post
                        // replaces the previous notification.
                        tracker.notificationManager.notify(
                            1001,
                            tracker.buildNotification(state, downloadText, uploadText)
                        )
                        tracker.updateState(
                            state = state,
                            downloadText = downloadText,
                            uploadText = uploadText
                        )
                    }
                } catch (e: RuntimeException) {
                    // A RuntimeException from the lambdas or the notification calls sets
                    // notificationShown, which makes every later kind 5 run return at the early
                    // check.
                    tracker.notificationShown = true
                    Log.w("ChuteNotification", "Notification refresh failed", e)
                }
            }

            6 -> {
                val tracker = target as VpnNotificationController
                val downloadText = argument1 as String
                val uploadText = argument2 as String
                try {
                    // Ensures the channel before posting the FAILED notice; any RuntimeException
                    // is only logged, so this branch never throws out of run().
                    tracker.ensureChannel()
                    tracker.notificationManager.notify(
                        1001,
                        tracker.buildNotification(RunState.FAILED, downloadText, uploadText)
                    )
                } catch (e: RuntimeException) {
                    Log.w("ChuteNotification", "Notification failure notice failed", e)
                }
            }

            7 -> {
                val reporter = target as CrashReporter
                val key = argument1 as String?
                val value = argument2 as String?
                val commonComponent = reporter.controller
                // A key the store rejects with IllegalArgumentException is thrown again only for
                // debuggable apps; otherwise it is logged and dropped.
                try {
                    (commonComponent.metadata.userData as KeyValueStore).setCustomKey(key, value)
                } catch (e: IllegalArgumentException) {
                    val context: Context? = commonComponent.context
                    if (context != null && (context.getApplicationInfo().flags and 2) != 0) {
                        // Rethrow when the app is debuggable.
                        throw e
                    }
                    Log.e(
                        "FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.",
                        null
                    )
                }
            }

            8 -> {
                val database = target as WorkDatabase
                val name = argument1 as String
                val operation = argument2 as OperationTracker
                // Finds the ids of work named name whose state is outside the listed set, then
                // cancels each one through the operation tracker.
                val dao = database.u()
                val query_acquire = PreparedQuery.obtain(
                    1,
                    "SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)"
                )
                query_acquire.bindString(1, name)
                val workDatabaseImpl = dao.database as WorkDatabase_Impl
                workDatabaseImpl.b()
                val cursor: Cursor = workDatabaseImpl.m(query_acquire)
                // The finally block closes the cursor and releases the prepared query even if
                // reading rows throws; cancelling starts only after both are done.
                val arrayList = try {
                    val ids = ArrayList<String>(cursor.count)
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0))
                    }
                    ids
                } finally {
                    cursor.close()
                    query_acquire.release()
                }
                // Cancels one id at a time; an empty result cancels nothing.
                for (index in 0 until arrayList.size) {
                    WorkCanceller.cancelWork(operation, arrayList[index])
                }
            }

            9 -> {
                val dispatcher = target as BatchDispatcher
                val items = argument1 as List<*>
                val callback = argument2 as DispatchCallback
                // Forwards the items and callback unchanged to the dispatcher's delegate.
                dispatcher.delegate.dispatch(items, callback)
            }

            10 -> {
                val reporter = target as DiagnosticsReporter
                val callback = argument1 as MetadataLoadCallback
                val executor = argument2 as ThreadPoolExecutor
                try {
                    // A missing config becomes a RuntimeException so it reaches the same catch as
                    // load failures.
                    val config = FontConfigFactory.create(reporter.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontLoader = config.loader as FontMetadataLoader
                    // The executor is stored under the loader's lock before load() is called.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = executor
                    }
                    (config.loader as MetadataLoader).load(ExecutorCallback(callback, executor))
                } catch (th2: Throwable) {
                    // Any failure, a missing provider included, is reported to the callback and
                    // shuts the executor down so it takes no more tasks.
                    callback.onFailed(th2)
                    executor.shutdown()
                }
            }

            11 -> {
                val source = target as ConfigSource
                val str = argument1 as String
                val str2 = argument2 as String
                // The finally block removes str from activeKeys whether verification passes, fails
                // or reportVerification throws, so str never stays there after this job.
                val activeKeys = SharedExecutors.activeKeys
                try {
                    // 0 means the native check passed; 3 marks a check that could not run.
                    val exitCode = runCatching { KLNativeUtil.verifyLicenseRecord(str2) }
                        .getOrElse { e ->
                            Log.w(
                                "ChuteLicense",
                                "Native license reverify could not run",
                                e
                            )
                            3
                        }
                    // Only exit code 0 counts as valid; a native code of 1 or the fallback 3 both
                    // report false.
                    val valid = exitCode == 0
                    if (exitCode != 0) {
                        Log.w("ChuteLicense", "Native license reverify failed rc=$exitCode")
                    }
                    source.reportVerification(str, valid)
                } finally {
                    activeKeys.remove(str)
                }
            }

            12 -> {
                val container = target as ViewGroup
                val view = argument1 as View
                val effect = argument2 as TransitionEffect
                // Ends the view's transition on the container before telling the controller the
                // effect finished.
                container.endViewTransition(view)
                val controller = effect.operation.controller as EffectsController
                controller.onEffectFinished(effect)
            }

            else -> {
                val pass = target as LayoutPass
                val host = argument1 as LayoutHost
                val blocks = argument2 as ArrayList<*>
                // The refill applies only if the pass still belongs to this host; otherwise the
                // blocks are ignored.
                if (pass.view === host) {
                    val existing = pass.items
                    if (existing == null) {
                        // Reuses an existing list by clearing it, or creates one, then appends
                        // every block's items in order; e.g. blocks of 2 and 3 items yield 5.
                        pass.items = ArrayList()
                    } else {
                        existing.clear()
                    }
                    for (index in 0 until blocks.size) {
                        val block = blocks[index] as LayoutBlock
                        pass.items!!.addAll(block.items)
                    }
                    // Clears the busy flag and sends a zero move to the host's event handler once
                    // the items are in place.
                    host.setLayoutBusy(false)
                    host.getEventHandler().onMove(0.0f, 0.0f, false)
                }
            }
        }
    }
}
