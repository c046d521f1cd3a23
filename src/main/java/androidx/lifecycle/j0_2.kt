/*
 * Bundles many unrelated suspend blocks behind one function type: the private constructor stores a
 * selector id, up to two captured values and a start id, and invoke switches on the id, casting
 * first, second and the call argument to whatever that branch expects. The public constructors
 * decide which slot holds which value, so each branch only works with a constructor that filled
 * the slots in its order. Most branches return Unit. Branch 19 returns the result of its call, and
 * branches 24 and 27 return results they build. Some branches suspend until their coroutine is
 * cancelled or their channel closes.
 */
package androidx.lifecycle

import actions.CancelAction
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import animation.MotionSpec
import animation.ValueAnimation
import callbacks.CloseAction
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import controllers.ConstraintController
import controllers.ConstraintListener
import crash.SessionSubscriber
import datastore.MigrationApi
import datastore.StoreCore
import datastore.StoreMessage
import datastore.UpdateRequest
import detection.TapGestures
import dismiss.DismissController
import engine.ScriptResult
import events.EventHub
import focus.RequestTarget
import foundation.AnimatedIndicator
import foundation.RequestSpec
import frames.MillisFrameCallback
import gesture.GestureHandler
import input.InputSession
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import json.JsonException
import json.JsonObject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import media.UriRequest
import model.ColorScheme
import app.callbacks2.NetworkMonitor
import platform.AndroidClipboardAccess
import platform.AnimationPolicy
import platform.DisplayState
import platform.InputSessionOwner
import platform.InputSessionScope
import platform.InputSessions
import platform.StateCollector
import platform.ViewCompositionContext
import pointer.PointerScope
import popup.FrameNoOp
import popup.PopupWindowLayout
import runtime.CompositionDriver
import runtime.FrameClocks
import runtime.SnapshotState
import script.ScriptRunTask
import selection.GestureState
import sessions.AtomicHolder
import sessions.NotificationType
import sessions.PublishTask
import sessions.SessionData
import sessions.SessionPublisher
import sessions.SessionRepository
import sessions.SessionUpdateTask
import sessions.SessionsStarter
import settings.RemoteSettings
import settings.SessionConfigs
import settings.SuspendBlock
import styled.StyledText
import subscribers.SubscriberRegistry
import support.ClipContents
import support.Migrations
import tasks.MessageActor
import tasks.Requests
import text.CursorBlink
import text.IdleFrame
import text.PressHandler
import text.PressSource
import text.TextInputHost
import work.ConstraintsNotMet
import work.EventForwarder

/**
 * A set of suspend blocks sharing one class; [id] selects the block, [first] and [second]
 * hold the values it captured.
 */
class j0_2 private constructor(
    private val id: Int,
    private val first: Any?,
    private val second: Any?,
    private val startId: Int,
) : suspend (Any?) -> Any? {

    /**
     * Puts the service in first and the intent in second; branches 4 and 5 read them in that order
     * and also log startId.
     */
    constructor(service: Service, intent: Intent?, startId: Int, id: Int) :
        this(id, service, intent, startId)

    /**
     * Fixes id 24, so invoke passes the request's data to block and returns whatever block
     * returns.
     */
    constructor(block: suspend (Any?) -> Any?, request: UpdateRequest) :
        this(24, block, request, 0)

    /**
     * Fixes id 6 with value in first and the monitor in second, the order branch 6 reads them.
     */
    constructor(monitor: NetworkMonitor, value: Any?) :
        this(6, value, monitor, 0)

    constructor(first: Any?, second: Any?, id: Int) :
        this(id, first, second, 0)

    /**
     * Leaves first null, so it only fits branches that read second or the call argument.
     */
    constructor(second: Any?, id: Int) :
        this(id, null, second, 0)

    @Suppress("UNCHECKED_CAST")
    @OptIn(InternalCoroutinesApi::class)
    override suspend fun invoke(input: Any?): Any? {
        // No cast is checked at construction; a value of the wrong type for its id fails here with
        // ClassCastException.
        return when (id) {
            0 -> {
                // The stored block runs with the call argument as its scope, and its result is
                // discarded.
                val block = second as suspend (CoroutineScope) -> Any?
                block(input as CoroutineScope)
                Unit
            }
            1 -> {
                // delaySeconds is scaled to milliseconds and truncated by toLong; for example 1.5
                // waits 1500 ms. A null callback in second means only the wait happens.
                delay(((first as ColorScheme).delaySeconds * 1000).toLong())
                (second as (() -> Unit)?)?.invoke()
                Unit
            }
            2 -> {
                Requests.submit(first as RequestTarget, second as RequestSpec)
                Unit
            }
            3 -> {
                val context = first as Context
                val message = try {
                    // The script runs on the IO dispatcher, and withContext resumes on the
                    // caller's context, so the toast below is shown from the dispatcher this block
                    // started on.
                    val result = withContext(
                        Dispatchers.IO,
                        ScriptRunTask(second as String, null, 1)
                    ) as ScriptResult
                    // Not loaded is checked before timedOut, so a script that never loaded reports
                    // that even when timedOut is also set.
                    if (!result.loaded) {
                        context.getString(R.string.el_script_run_not_loaded)
                    } else if (result.timedOut) {
                        context.getString(R.string.el_script_run_timeout)
                    } else {
                        context.getString(R.string.el_script_run_completed)
                    }
                } catch (e: CancellationException) {
                    // Rethrowing keeps cancellation from reaching the general catch below and
                    // becoming a failure toast.
                    throw e
                } catch (e: Exception) {
                    // The exception message is shown only when it has non-blank text; a null,
                    // empty or whitespace-only message falls back to the generic failure string.
                    e.message?.takeIf { !it.isBlank() }
                        ?: context.getString(R.string.el_script_run_failed)
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                Unit
            }
            4 -> {
                val service = first as ChuteLocalProxyService
                // A null intent and an intent with no action both log an empty action.
                val action = (second as Intent?)?.action
                service.runtimeLogStore.append(
                    "LocalProxyService onStartCommand action=${action ?: ""} startId=$startId",
                    null
                )
                Unit
            }
            5 -> {
                val service = first as ChuteVpnService
                val action = (second as Intent?)?.action
                // Unlike the proxy branch, this passes the session id, which is null when
                // service.session is null.
                service.runtimeLogStore.append(
                    "VpnService onStartCommand action=${action ?: ""} startId=$startId",
                    service.session?.id
                )
                Unit
            }
            6 -> {
                val monitor = second as NetworkMonitor
                // The callback receives the value from first 800 ms after the block starts;
                // cancellation during the wait skips it.
                delay(800L)
                monitor.callback.invoke(first)
                Unit
            }
            7 -> {
                val session = input as InputSessionScope
                val owner = second as InputSessionOwner
                // The continuation is never resumed, so this suspends until cancelled: input stays
                // started and the session stays published until then, and the registered cancel
                // action runs with the scope and owner.
                suspendCancellableCoroutine<Nothing> { continuation ->
                    val service = owner.inputService
                    val platform = service.platformService
                    // Input is started on the platform before the new session is stored in
                    // currentSession.
                    platform.startInput()
                    service.currentSession.set(InputSession(service, platform))
                    continuation.invokeOnCancellation(CancelAction(session, 12, owner))
                }
            }
            8 -> {
                val driver = first as CompositionDriver
                val view = second as View
                try {
                    // Waits for the first state that matches the predicate; the finally clears the
                    // tag even if the wait is cancelled.
                    driver.state.first(SuspendBlock(2, null, 4))
                } finally {
                    // The tag is cleared only while it still points at this driver, so a context
                    // another driver set on the view later is kept.
                    if (ViewCompositionContext.get(view) == driver) {
                        view.setTag(R.id.androidx_compose_ui_view_composition_context, null)
                    }
                }
                Unit
            }
            9 -> {
                (first as SharedFlow<*>).collect(StateCollector(0, second as DisplayState))
            }
            10 -> {
                val scope = input as CoroutineScope
                val popup = second as PopupWindowLayout
                // The loop runs once per frame until the scope is no longer active.
                while (scope.isActive) {
                    if (coroutineContext[AnimationPolicy.Key] != null) {
                        throw ClassCastException()
                    }
                    // Waiting on the frame clock limits the position check to at most one per
                    // frame.
                    FrameClocks.of(coroutineContext).withFrameNanos(FrameNoOp.INSTANCE)
                    val location = popup.locationOnScreen
                    // x and y are copied before getLocationOnScreen overwrites the same array, so
                    // the comparison is old position against new.
                    val x = location[0]
                    val y = location[1]
                    popup.composeView.getLocationOnScreen(location)
                    if (x != location[0] || y != location[1]) {
                        popup.updatePosition()
                    }
                }
                Unit
            }
            11 -> {
                // After one second a constraints-not-met value goes to the producer; trySend does
                // not suspend and its result is ignored, so a closed or full channel drops it.
                delay(1000L)
                (second as ProducerScope<Any?>).trySend(ConstraintsNotMet(7))
                Unit
            }
            12 -> {
                TapGestures.detect(first as PointerScope, GestureHandler(second as GestureState, 1))
                Unit
            }
            13 -> {
                val scope = input as ProducerScope<Any?>
                val controller = second as ConstraintController
                val listener = ConstraintListener(controller, scope)
                val tracker = controller.tracker
                // Adding the listener and starting tracking for the first one happen under the
                // tracker lock, so two collectors cannot both see size 1 and start tracking twice.
                synchronized(tracker.lock) {
                    // add returns false for a listener that is already registered; then nothing is
                    // started and no state is sent.
                    if (tracker.listeners.add(listener)) {
                        // Only the first listener reads the system state and starts tracking;
                        // later listeners reuse currentState.
                        if (tracker.listeners.size == 1) {
                            tracker.currentState = tracker.readSystemState()
                            tracker.startTracking()
                        }
                        // Each newly added listener receives the current state at once, before any
                        // later change.
                        listener.onConstraintChanged(tracker.currentState)
                    }
                }
                // Suspends until the producer is closed; the close action then runs with the
                // controller and listener.
                scope.awaitClose(CloseAction(controller, 11, listener))
                Unit
            }
            14 -> {
                (first as UriRequest).handler.handle(second as Uri)
                Unit
            }
            15 -> {
                val starter = first as SessionsStarter
                val settings = starter.settings
                val subscribers = SubscriberRegistry.getRegisteredSubscribers() as Map<*, *>
                // Nothing is attached when no registered subscriber has data collection enabled;
                // an empty registry counts as none.
                if (subscribers.values.none { (it as SessionSubscriber).dataCollection.isEnabled() }) {
                    Log.d("FirebaseSessions", "No Sessions subscribers. Not listening to lifecycle events.")
                    return Unit
                }
                settings.updateSettings()
                // The local override wins over the remote value, and when both are null sessions
                // count as enabled.
                val enabled = settings.localOverride.sessionEnabled()
                    ?: settings.remote.sessionEnabled()
                    ?: true
                if (!enabled) {
                    Log.d("FirebaseSessions", "Sessions SDK disabled. Not listening to lifecycle events.")
                } else {
                    val app = starter.app
                    val listener = AppListener(23)
                    app.checkNotDeleted()
                    app.lifecycleListeners.add(listener)
                }
                Unit
            }
            16 -> {
                val session = second as SessionData
                val repository = first as SessionRepository
                try {
                    // The store update runs first; only when it throws does the branch decide
                    // locally whether to start a new session.
                    repository.dataStore.updateData(SessionUpdateTask(repository, null, 1))
                } catch (e: Exception) {
                    if (repository.shouldStartNewSession(session)) {
                        // The fallback generates a new session from the current details and stores
                        // it locally with backgroundTime cleared.
                        val newSession = repository.generator.generate(session.details)
                        repository.localSession = session.copy(details = newSession, backgroundTime = null)
                        val publisher = repository.publisher as SessionPublisher
                        // launch returns without waiting, so subscribers may be notified with
                        // FALLBACK before the publish task finishes.
                        CoroutineScope(publisher.backgroundContext).launch(
                            block = PublishTask(publisher, newSession, null)
                        )
                        repository.notifySubscribers(newSession.sessionId, NotificationType.FALLBACK)
                    }
                }
                Unit
            }
            17 -> {
                // Waits one frame before reading the press events.
                FrameClocks.of(coroutineContext).withFrameNanos(MillisFrameCallback(IdleFrame.INSTANCE))
                val events = (first as PressSource).events()
                // A null event flow ends the branch without collecting anything.
                if (events != null) {
                    events.collect(StateCollector(2, second as PressHandler))
                }
                Unit
            }
            18 -> {
                val cursor = second as CursorBlink
                val job = first as Job?
                if (job != null) {
                    // The previous blink job is cancelled and joined first, so it has finished
                    // before this one writes alpha.
                    job.cancel()
                    job.join()
                }
                try {
                    // The cursor starts visible; when blinking is disabled it stays visible until
                    // the coroutine is cancelled.
                    cursor.alpha.setFloatValue(1f)
                    if (!cursor.enabled) {
                        awaitCancellation()
                    }
                    // Each cycle keeps the cursor visible for 500 ms, then hidden for 500 ms, a
                    // one-second period, until cancellation.
                    while (true) {
                        delay(500L)
                        cursor.alpha.setFloatValue(0f)
                        delay(500L)
                        cursor.alpha.setFloatValue(1f)
                    }
                } finally {
                    // However the loop ends, the cursor is left hidden.
                    cursor.alpha.setFloatValue(0f)
                }
            }
            19 -> {
                // Returns what startSession returns rather than Unit.
                InputSessions.startSession(first as TextInputHost, second as k0_2)
            }
            20 -> {
                (first as AndroidClipboardAccess).setClip(ClipContents.from(second as StyledText))
                Unit
            }
            21 -> {
                val remoteSettings = second as RemoteSettings
                val json = input as JsonObject
                // Each value stays null unless its key is present; only cacheDuration gets a
                // default further down.
                var sessionsEnabled: Boolean? = null
                var samplingRate: Double? = null
                var sessionTimeout: Int? = null
                var cacheDuration: Int? = null
                // Without an app_quality key, all four values stay null.
                if (json.fields.containsKey("app_quality")) {
                    val quality = json.get("app_quality") as JsonObject
                    val values = quality.fields
                    // A JsonException thrown by get keeps the values already read and leaves the
                    // rest null; if reading sampling_rate threw, sessionsEnabled survives while
                    // samplingRate, sessionTimeout and cacheDuration stay null.
                    try {
                        sessionsEnabled = if (values.containsKey("sessions_enabled")) {
                            quality.get("sessions_enabled") as Boolean?
                        } else {
                            null
                        }
                        samplingRate = if (values.containsKey("sampling_rate")) {
                            quality.get("sampling_rate") as Double?
                        } else {
                            null
                        }
                        sessionTimeout = if (values.containsKey("session_timeout_seconds")) {
                            quality.get("session_timeout_seconds") as Int?
                        } else {
                            null
                        }
                        if (values.containsKey("cache_duration")) {
                            cacheDuration = quality.get("cache_duration") as Int?
                        }
                    } catch (e: JsonException) {
                        Log.e("FirebaseSessions", "Error parsing the configs remotely fetched: ", e)
                    }
                }
                val cache = remoteSettings.cache
                // A missing or unread cache_duration falls back to DEFAULT_CACHE_DURATION.
                val duration = cacheDuration ?: RemoteSettings.DEFAULT_CACHE_DURATION
                // The fetch time is stored in seconds from the time provider.
                val fetchTime = remoteSettings.timeProvider.currentTime().seconds
                cache.updateConfigs(
                    SessionConfigs(sessionsEnabled, samplingRate, sessionTimeout, duration, fetchTime)
                )
                Unit
            }
            22 -> {
                val controller = first as DismissController
                val animator = controller.animator
                // The animator moves by the negative of its current offset, back to zero; for an
                // offset of 120 it animates by -120.
                animator.animateBy(0f - animator.offset)
                (controller.visibility.state as SnapshotState).setValue(false)
                (second as Runnable).run()
                Unit
            }
            23 -> {
                // The migrations run against the call argument, not a captured value.
                Migrations.runAll(second as List<*>, input as MigrationApi)
                Unit
            }
            24 -> {
                val block = first as suspend (Any?) -> Any?
                block((second as UpdateRequest).data)
            }
            25 -> {
                StoreCore.handleMessage(second as StoreCore, input as StoreMessage)
                Unit
            }
            26 -> {
                val actor = second as MessageActor
                // Requires a positive remaining count on entry; check throws IllegalStateException
                // otherwise.
                check(((actor.remaining as AtomicHolder).value as AtomicInteger).get() > 0)
                // Each pass checks that the actor's scope is active, waits for one message and
                // hands it to the consumer; the loop ends when decrementing remaining reaches
                // zero, so starting at 3 it handles three messages and leaves 0.
                do {
                    (actor.scope as CoroutineScope).coroutineContext.ensureActive()
                    val consumer = actor.consumer as j0_2
                    consumer((actor.queue as ReceiveChannel<*>).receive())
                } while (((actor.remaining as AtomicHolder).value as AtomicInteger).decrementAndGet() != 0)
                Unit
            }
            27 -> {
                // send suspends until the value is taken; any thrown failure becomes a closed
                // result carrying the exception, and success becomes success(Unit).
                val result = runCatching { (second as SendChannel<Unit>).send(Unit) }
                if (result.isSuccess) {
                    ChannelResult.success(Unit)
                } else {
                    ChannelResult.closed<Unit>(result.exceptionOrNull())
                }
            }
            28 -> {
                val scope = input as CoroutineScope
                val hub = second as EventHub
                // Collects until cancelled, forwarding each event together with the scope.
                hub.events.flow.collect(EventForwarder(hub, 7, scope))
            }
            else -> {
                // Every id not listed above lands here and animates the indicator to 0 with the
                // stored spec.
                val animation = (first as AnimatedIndicator).animation as ValueAnimation
                animation.animateTo(0f, second as MotionSpec)
                Unit
            }
        }
    }
}
