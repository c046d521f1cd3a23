/*
 * Holds the suspend bodies of many unrelated coroutines started from the UI: update checks,
 * configuration saves, remote loads, file exports, lifecycle-bound jobs, text input and IME
 * sessions, database table observation, recomposition, and scrolling and pointer handling. The
 * class has no fields, so every method works only on the objects passed to it. Several methods run
 * work on Dispatchers.IO or inside runCatching, then write the outcome into MutableState holders
 * or hand it to an activity, clearing a busy or checking flag on both success and failure. Others
 * use try/finally so that observers, sessions and registrations are released on cancellation as
 * well as on normal return.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.work.impl.WorkDatabase_Impl
import callbacks.ScrollStepCallback
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.calreza.chute.AboutActivity
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import remote.config.ManagedConfigRepository
import remote.config.RemoteConfigurationDocument
import remote.dashboard.RemoteDashboardClient
import remote.dashboard.RemoteDashboardConnection
import remote.dashboard.RemoteDashboardSnapshot
import effects.AnimationEndCallback
import gestures.AnimationRequest
import gestures.ContentInViewNode
import gestures.DragStateHolder
import gestures.GestureHandler
import gestures.ScrollingScope
import gestures.ViewportAnimator
import gestures.detectGestures
import handwriting.HandwritingSupport
import ime.ImeConnectionFactory
import ime.ImeManager
import ime.ImeNode
import ime.ImeRequest
import ime.ImeState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import persistence.TransactionElement
import platform.InputSessionHost
import pointer.PointerEventSource
import runtime.RecomposerInfoEntry
import selection.SelectionManager
import settings.DiagnosticsExporter
import spinner.ErrorInfo
import spinner.MessageType
import text.FieldState
import text.InputSessionCollector
import text.LayoutResultProxy
import text.computeDefaultSize
import text.endInputSession
import textinput.ImeSettings
import textinput.TextInputHost
import update.JsonDecoder
import update.SelectedConfigStore
import update.StartupTask
import update.UpdateInfo
import work.QueryCallable
import work.TableObserver

class ActionCoroutine {
  public final suspend fun runUpdateCheck(activity: AboutActivity, checking: MutableState<Boolean>,
      info: MutableState<UpdateInfo?>, available: MutableState<Boolean>) {
    // runCatching turns any thrown error from the decoder into the failure branch below, so this
    // method does not propagate it to the caller.
    val result = runCatching {
      JsonDecoder(SelectedConfigStore(activity.applicationContext, 0),
          StartupTask(activity, 0)).checkForUpdate(true)
    }
    result.onSuccess { checkedInfo ->
      checking.value = false
      info.value = checkedInfo
      // A null result from checkForUpdate is treated as "no newer version", which shows a success
      // message. A non-null result marks an update as available.
      if (checkedInfo == null) {
        val upToDateMessage = activity.getString(R.string.upd_up_to_date)
        activity.showMessage(upToDateMessage, MessageType.SUCCESS)
      } else {
        available.value = true
      }
    }
    result.onFailure {
      checking.value = false
      val failedMessage = activity.getString(R.string.upd_check_failed)
      activity.showMessage(failedMessage, MessageType.FAIL)
    }
  }

  public final suspend fun runSaveConfig(repository: ManagedConfigRepository,
      document: RemoteConfigurationDocument, activity: ConfigurationSelectionActivity, fileName: String) {
    // The apply step runs inside runCatching on the caller's dispatcher. Only the handoff below
    // switches to Main, so the activity receives either the value or the exception and decides
    // what to show.
    val result = runCatching {
      val configurationRepository = activity.configurationRepository
      val featureGate = activity.licenseFeatureGate
      repository.applyManagedConfig(document, configurationRepository, featureGate::canAddConfiguration,
          fileName)
    }
    withContext(Dispatchers.Main) {
      activity.handleConfigurationResult(result)
    }
  }

  public final suspend fun runLoadTailscale(host: String, path: String,
      diagnostics: MutableState<KLTailscaleEngineDiagnostics?>, error: MutableState<String?>,
      busy: MutableState<Boolean>) {
    // loadTailscaleDiagnostics returns a Result, so failures arrive as a value here rather than as
    // a thrown exception.
    val result = withContext(Dispatchers.IO) {
      loadTailscaleDiagnostics(host, path)
    }
    result.onSuccess { diagnostics.value = it }
    val throwable = result.exceptionOrNull()
    if (throwable != null) {
      // If the exception has no message, its toString is used so the error text is never null. The
      // error state is written only on failure, and busy is cleared in every case.
      error.value = throwable.message ?: throwable.toString()
    }
    busy.value = false
  }

  public final suspend fun runSaveMainConfig(repository: ManagedConfigRepository,
      document: RemoteConfigurationDocument, activity: MainActivity, fileName: String) {
    val result = runCatching {
      val configurationRepository = activity.configurationRepository
      val featureGate = activity.licenseFeatureGate
      repository.applyManagedConfig(document, configurationRepository, featureGate::canAddConfiguration,
          fileName)
    }
    withContext(Dispatchers.Main) {
      activity.handleConfigurationResult(result)
    }
  }

  public final suspend fun runLifecycle(lifecycle: LifecycleRegistry, scope: CoroutineScope,
      block: suspend CoroutineScope.() -> Unit) {
    // A destroyed lifecycle can never reach ON_START again, so the method returns at once instead
    // of suspending forever.
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
      return
    }
    // Shared with the observer, which starts the job on ON_START and cancels it on ON_STOP.
    val launchedJob = Ref.ObjectRef<Job?>()
    val observer = Ref.ObjectRef<LifecycleObserver?>()
    try {
      // The method stays suspended here until the observer resumes or cancels the continuation.
      suspendCancellableCoroutine<Unit> { continuation ->
        val lifecycleObserver = androidx.lifecycle.j0_2(Lifecycle.Event.ON_START, launchedJob, scope,
            Lifecycle.Event.ON_STOP, continuation, Mutex(), block)
        observer.element = lifecycleObserver
        lifecycle.addObserver(lifecycleObserver)
      }
    } finally {
      // This finally block runs on normal return and on cancellation alike, so a job still running
      // is cancelled and the observer is detached from the registry.
      launchedJob.element?.cancel(null)
      observer.element?.let { lifecycle.removeObserver(it) }
    }
  }

  public final suspend fun runTextInputSession(state: FieldState, writeable: MutableState<Boolean>,
      textInputHost: TextInputHost, manager: SelectionManager, imeSettings: ImeSettings) {
    try {
      // snapshotFlow re-reads writeable whenever a snapshot it read changes, and collect suspends
      // until the flow ends or the coroutine is cancelled. The finally block therefore ends the
      // input session on every exit path.
      snapshotFlow { writeable.value }
          .collect(InputSessionCollector(state, textInputHost, manager, imeSettings, 0))
    } finally {
      endInputSession(state)
    }
  }

  public final suspend fun runBringIntoView(requester: BringIntoViewRequester, value: TextFieldValue,
      state: FieldState, layoutProxy: LayoutResultProxy, offsetMapping: OffsetMapping) {
    val delegate = state.delegate
    val layoutResult: TextLayoutResult = layoutProxy.value
    val offset = offsetMapping.originalToTransformed(value.selection.max)
    // Example with text of length 5: a selection end at 2 maps to offset 2 and boxes that
    // character. An end at 5 is past the last character, so the box of character 4 is used. Offset
    // 0 with empty text falls through to the default box.
    val rect = if (offset < layoutResult.layoutInput.text.text.length) {
      layoutResult.getBoundingBox(offset)
    } else if (offset != 0) {
      layoutResult.getBoundingBox(offset - 1)
    } else {
      // Without text: a one pixel wide box as tall as a default line.
      val height = (computeDefaultSize(delegate.style, delegate.density, delegate.fontFamilyResolver)
          and 0xffffffffL).toInt()
      Rect(0.0f, 0.0f, 1.0f, height.toFloat())
    }
    requester.bringIntoView(rect)
  }

  public final suspend fun runInputMethod(scope: CoroutineScope, session: InputSessionHost,
      onRequest: ((ImeRequest) -> Unit)?, node: ImeNode, state: ImeState): Nothing {
    // A single ImeManager is shared by the handwriting observer and the request, so both act on
    // the same view.
    val imeManager = ImeManager(session.view)
    val request = ImeRequest(session.view, ImeConnectionFactory(state), imeManager)
    if (HandwritingSupport.isEnabled) {
      scope.launch {
        node.observeHandwriting(imeManager)
      }
    }
    onRequest?.invoke(request)
    node.request = request
    // The return type is Nothing, so this call can only end by throwing, for example on
    // cancellation. The finally block clears node.request so the node does not keep a request for
    // a session that has ended.
    try {
      session.startInputMethod(request)
    } finally {
      node.request = null
    }
  }

  public final suspend fun runObserveTables(scope: CoroutineScope, collector: FlowCollector<Any?>,
      database: WorkDatabase_Impl, tableNames: Array<String>, callable: QueryCallable) {
    // A conflated channel keeps at most one pending signal. Several invalidations arriving while a
    // query runs therefore cause only one more query, not one per change.
    val observerChannel = Channel<Unit>(Channel.CONFLATED)
    val observer = TableObserver(tableNames, observerChannel)
    // Emit once up front so the first query runs without waiting for an invalidation.
    observerChannel.trySend(Unit)
    if (scope.coroutineContext[TransactionElement.Key] != null) {
      throw ClassCastException()
    }
    val fieldMap = database.j
    // The dispatcher built from internalQueryExecutor is stored under this key the first time, so
    // later calls reuse it instead of wrapping the executor again.
    var queryDispatcher = fieldMap["QueryDispatcher"]
    if (queryDispatcher == null) {
      queryDispatcher = database.internalQueryExecutor.asCoroutineDispatcher()
      fieldMap["QueryDispatcher"] = queryDispatcher
    }
    // This is a rendezvous channel, so each send waits until the collector takes the previous
    // result. A slow collector therefore also slows the query loop.
    val resultChannel = Channel<Any?>()
    scope.launch(queryDispatcher as CoroutineDispatcher) {
      // The observer is registered inside the launched coroutine and removed in its finally block,
      // so it stays attached exactly as long as the query loop runs.
      database.invalidationTracker.addObserver(observer)
      try {
        for (signal in observerChannel) {
          resultChannel.send(callable.call())
        }
      } finally {
        database.invalidationTracker.removeObserver(observer)
      }
    }
    // emitAll forwards every query result to the collector until the result channel is closed or
    // the collecting coroutine is cancelled.
    collector.emitAll(resultChannel)
  }

  public final suspend fun runExport(context: Context, successMessage: String, failureMessage: String, uri: Uri,
      content: () -> Any?) {
    // exportToUri runs on IO and reports success as a Boolean.
    val saved = withContext(Dispatchers.IO) {
      exportToUri(context, uri, content)
    }
    // The Toast is shown on the caller's dispatcher after the IO block returns, so callers must be
    // on a thread with a Looper, normally the main thread.
    Toast.makeText(context, if (saved) successMessage else failureMessage, Toast.LENGTH_SHORT).show()
  }

  public final suspend fun runDashboardLoad(connection: RemoteDashboardConnection,
      state: MutableState<RemoteDashboardSnapshot?>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // The client is built inside runCatching, so a failure while constructing it lands in the
    // error state just like a failed snapshot call.
    val result = runCatching {
      val client = RemoteDashboardClient(connection)
      withContext(Dispatchers.IO) {
        client.snapshot()
      }
    }
    result.onSuccess { dashboardSnapshot -> state.value = dashboardSnapshot }
    val throwable = result.exceptionOrNull()
    if (throwable != null) {
      error.value = throwable.message ?: throwable.toString()
    }
    busy.value = false
  }

  public final suspend fun runSaveDiagnostic(exporter: DiagnosticsExporter, uri: Uri) {
    val result = withContext(Dispatchers.IO) {
      exporter.writeBundle(uri)
    }
    // The fourth ErrorInfo argument is the current nanoTime as text, so it differs between calls
    // even when the message is the same.
    result.onSuccess {
      val message = exporter.context.getString(R.string.set_save_diagnostic_bundle_done)
      exporter.message.value = ErrorInfo(MessageType.SUCCESS, message, 1.6f, System.nanoTime().toString())
    }
    val failure = result.exceptionOrNull()
    // On failure the file at uri is deleted on IO before the failure is shown.
    if (failure != null) {
      withContext(Dispatchers.IO) {
        exporter.deleteBundle(uri)
      }
      exporter.showFailure(failure)
    }
  }

  public final suspend fun runRecomposition(scope: CoroutineScope, recomposer: Recomposer,
      block: suspend CoroutineScope.(MonotonicFrameClock) -> Unit, frameClock: MonotonicFrameClock) {
    val callingJob = scope.coroutineContext.job
    // All checks and the assignment of c happen under one lock on b. A second caller therefore
    // sees c already set and fails with "already running" instead of racing this one.
    synchronized(recomposer.b) {
      val closeCause = recomposer.d
      if (closeCause != null) {
        throw closeCause
      }
      if (recomposer.t.value <= Recomposer.State.ShuttingDown) {
        throw IllegalStateException("Recomposer shut down")
      }
      if (recomposer.c != null) {
        throw IllegalStateException("Recomposer already running")
      }
      recomposer.c = callingJob
      recomposer.v()
    }
    // The apply observer is registered only after the checks pass, and it is disposed first in the
    // finally block.
    val applyObserverHandle = Snapshot.registerApplyObserver(RecomposerApplyObserver(18, recomposer))
    Recomposer.x.update { it.add(recomposer.w) }
    try {
      val compositions = synchronized(recomposer.b) {
        recomposer.y()
      }
      for (index in compositions.indices) {
        compositions[index].s()
      }
      // coroutineScope waits for every child that block launches, so the cleanup below runs only
      // after all of them finish or are cancelled.
      coroutineScope {
        block(frameClock)
      }
    } finally {
      applyObserverHandle.dispose()
      synchronized(recomposer.b) {
        // c is cleared only if it still holds this call's job, so a value stored by some other
        // caller is left untouched.
        if (recomposer.c === callingJob) {
          recomposer.c = null
        }
        recomposer.v()
      }
      RecomposerInfoEntry.removeRunning(recomposer.w)
    }
  }

  public final suspend fun runAnimateToTarget(scope: ScrollingScope, animator: ViewportAnimator,
      node: ContentInViewNode, request: AnimationRequest, job: Job) {
    // The destination is computed from node and request and stored on the animator before animate
    // starts. animate receives a per-step callback and an end callback.
    animator.target = ContentInViewNode.computeDestination(node, request)
    animator.animate(ScrollStepCallback(node, job, scope, 16), AnimationEndCallback(node, animator, request, 8))
  }

  public final suspend fun runPointerInput(scope: CoroutineScope, pointerSource: PointerEventSource,
      onDrag: suspend (Any?, Any?) -> Unit, onEnd: (Any?) -> Unit, state: DragStateHolder) {
    // All drag handling goes through GestureHandler. This method only connects it to the pointer
    // source and suspends for as long as detectGestures runs.
    detectGestures(pointerSource, GestureHandler(scope, onDrag, onEnd, state, null))
  }
}
