/*
 * Packs the arguments of many unrelated coroutine bodies into one callable object and runs the
 * body chosen by an integer tag. A constructor stores the tag and up to five untyped argument
 * slots. `invoke` starts a coroutine that calls `execute`, which switches on the tag and casts
 * each slot back to the type that body needs. The bodies cover several jobs: running a block while
 * a lifecycle is started, text-field and input-session work, a database query flow, file save and
 * load, license requests, a recomposer run loop, gestures, update checks, configuration imports
 * and Tailscale diagnostics. No state is shared between instances, and what each slot holds
 * depends entirely on the tag.
 */
package androidx.lifecycle

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import blocks.StartedBlock
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.CalreZa.KLNEKit.Configurations.UrlJoiner
import com.calreza.chute.AboutActivity
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import diagnostics.DiagnosticBundleSaver
import f2.c3_2
import frames.FrameClockBlock
import g0.h2_2
import app.diagnostics2.r1_2
import handles.ObserverDisposer
import app.chute.core.ChuteConfigurationDocument
import importing.ConfigurationImporter
import app.dispatch.n1_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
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
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import licensing.AnonymousAuth
import licensing.CredentialAuth
import app.license.LicenseClient
import loading.LoadRequest
import loading.LoadResult
import loading.RequestLoader
import notices.Notice
import app.ui2.NoticeType
import observers.CallbackGroup
import results.ImportOutcome
import saving.SaveCleanupTask
import screens.MainImportResultTask
import screens.SelectionImportResultTask
import screens.TailscaleDiagnosticsTask
import tasks.LoadTask
import u0.o1_2
import u0.p1_2
import app.update.ChuteUpdateInfo
import updates.UpdateChecker
import updates.UpdateFetcher
import updates.UpdatePrompt
import w.b2_2
import w.j2_2
import w.s1_2
import java.util.concurrent.Executor

/**
 * `stateTag` selects the body, and `slot0`, `slot1`, `arg0`, `arg1` and `arg2` hold that body's
 * inputs. A slot whose runtime type does not match what the tag expects fails with
 * ClassCastException only when the body runs, not when the object is built.
 */
@Suppress("UNCHECKED_CAST")
class m0 private constructor(
    val stateTag: Int,
    val slot0: Any?,
    val slot1: Any?,
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
) : Function2<Any?, Continuation<Any?>, Any?> {

    /**
     * Builds tag 0: the lifecycle goes in `arg0`, the scope in `arg1` and the block in `arg2`,
     * with both slots left null.
     */
    constructor(
        lifecycle: x_2,
        scope: CoroutineScope,
        block: StartedBlock,
    ) : this(0, null, null, lifecycle, scope, block)

    /**
     * Takes the tag last and shifts the five values in order into `slot0` through `arg2`.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        stateTag: Int,
    ) : this(stateTag, first, second, third, fourth, fifth)

    /**
     * Same as the six-value form but leaves `slot0` null, so the first value given lands in
     * `slot1`.
     */
    constructor(
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        stateTag: Int,
    ) : this(stateTag, null, second, third, fourth, fifth)

    /**
     * Leaves both slots null and fills only `arg0` to `arg2`.
     */
    constructor(
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        stateTag: Int,
    ) : this(stateTag, null, null, third, fourth, fifth)

    /**
     * Fixes tag 7, which reads the saver from `arg1` and the uri from `arg2`.
     */
    constructor(saver: DiagnosticBundleSaver, uri: Uri) : this(7, null, null, null, saver, uri)

    /**
     * Fixes tag 11: the pointer scope goes in `slot1`, and the two callbacks and the state go in
     * `arg0` to `arg2`.
     */
    constructor(
        pointerScope: y1.u_2,
        onEvent: Function3<*, *, *, *>,
        onDone: Function1<*, *>,
        state: w.y0_2,
    ) : this(11, null, pointerScope, onEvent, onDone, state)

    // starts the body selected by stateTag with the given receiver
    override fun invoke(receiver: Any?, completion: Continuation<Any?>): Any? {
        // Wrapping `execute` in a suspend lambda with a receiver lets the receiver object reach
        // bodies that treat it as a CoroutineScope.
        val block: suspend Any?.() -> Any? = { execute(this) }
        // Runs without dispatching, on the caller's thread. It returns the result directly or
        // COROUTINE_SUSPENDED, and `completion` is resumed later in that case.
        return block.startCoroutineUninterceptedOrReturn(receiver, completion)
    }

    /**
     * Tags 12 and 13 pass their activity already cast. The `else` branch handles tag 15 and every
     * other value not listed, so an unknown tag runs the main-activity import and fails on the
     * cast if `arg1` is not a MainActivity.
     */
    private suspend fun execute(receiver: Any?): Any? = when (stateTag) {
        0 -> runLifecycleWatch()
        1 -> runTextFieldCollect()
        2 -> runBringCursorIntoView()
        3 -> runInputSession(receiver)
        4 -> runQueryFlow(receiver)
        5 -> runSave()
        6 -> runLoad()
        7 -> runSaveDiagnosticBundle()
        8 -> runLicenseRequest()
        9 -> runRecomposition(receiver)
        10 -> runGesture(receiver)
        11 -> runPointerInput(receiver)
        12 -> runUpdateCheck(slot1 as AboutActivity)
        13 -> runConfigImport(arg1 as ConfigurationSelectionActivity)
        14 -> runTailscaleDiagnostics()
        else -> runMainImport(arg1 as MainActivity)
    }

    /**
     * Returns at once if the lifecycle's `d_2` is DESTROYED. Otherwise it registers an observer
     * and suspends until that observer resumes the continuation, and cleanup through `finish` runs
     * on both the normal and the failing path.
     */
    private suspend fun runLifecycleWatch(): Any? {
        val lifecycle = arg0 as x_2
        if (lifecycle.d_2 === Lifecycle.State.DESTROYED) return Unit

        // Ref holders let the observer record the job it launches, and let `finish` read both the
        // job and the observer after the suspension ends.
        val launchedJob = Ref.ObjectRef<Job?>()
        val observer = Ref.ObjectRef<t_2?>()

        try {
            val scope = arg1 as CoroutineScope
            val block = arg2 as StartedBlock
            suspendCancellableCoroutine<Unit> { continuation ->
                val mutex = ui.c_2()
                val receiver = l0_2(
                    Lifecycle.Event.ON_START,
                    launchedJob,
                    scope,
                    Lifecycle.Event.ON_STOP,
                    continuation,
                    mutex,
                    block,
                )
                // The observer is stored before it is registered, so `finish` can still unregister
                // it if cancellation arrives during or right after `lifecycle.a`.
                observer.element = receiver
                lifecycle.a(receiver)
            }
        } catch (e: Throwable) {
            // `finish` rethrows the error, so the failing path never reaches the normal cleanup
            // below.
            finish(lifecycle, launchedJob, observer, e)
        }

        finish(lifecycle, launchedJob, observer, null)
        return Unit
    }

    /**
     * Cancels any launched job first, then removes the observer with `lifecycle.f`, and finally
     * rethrows `error` when it is non-null. A null job or observer is skipped.
     */
    private fun finish(
        lifecycle: x_2,
        launchedJob: Ref.ObjectRef<Job?>,
        observer: Ref.ObjectRef<t_2?>,
        error: Throwable?,
    ) {
        launchedJob.element?.cancel(null)
        observer.element?.let(lifecycle::f)
        if (error != null) throw error
    }

    /**
     * Collects a flow built from the MutableState into a `g0.y_2` collector. The call to
     * `g0.a1_2.l(textState)` runs whether collection ends normally, fails or is cancelled.
     */
    private suspend fun runTextFieldCollect(): Any? {
        val textState = slot0 as g0.e1_2
        try {
            val flow = u0.b_2.A(b0.m_2(slot1 as MutableState<*>, 3))
            flow.b(g0.y_2(textState, arg0 as u2.y_2, arg1 as n1_2, arg2 as u2.k_2, 0))
        } finally {
            g0.a1_2.l(textState)
        }
        return Unit
    }

    /**
     * Maps the value's `b` through `p2.n0.d` and then the offset mapping, and asks the requester
     * to show the rectangle at that offset. For example, with text of length 5 and offset 5 the
     * offset is not below 5, so the rectangle of offset 4 (the last character) is used. Offset 0
     * with non-empty text uses the rectangle of offset 0.
     */
    private suspend fun runBringCursorIntoView(): Any? {
        val requester = slot0 as d0.b_2
        val value = slot1 as u2.x_2
        val layoutState = (arg0 as g0.e1_2).a
        val layout = (arg1 as h2_2).a
        val offsetMapping = arg2 as u2.q_2
        val offset = offsetMapping.p(p2.n0.d(value.b))
        val rect = if (offset < layout.a.a.b.length) {
            layout.b(offset)
        } else if (offset != 0) {
            layout.b(offset - 1)
        } else {
            // empty text: a one pixel wide rect of the line height
            val height = (g0.s1_2.b(layoutState.b, layoutState.g, layoutState.h) and 0xffffffffL).toInt().toFloat()
            m1.c_2(0.0f, 0.0f, 1.0f, height)
        }
        requester.a(rect)
        return Unit
    }

    /**
     * Builds a request from the session's view and a connection host, and passes it to the
     * optional callback in `arg0`. The request is published on `owner.c` only while
     * `session.a(request)` runs; the finally block clears it even on cancellation. The session's
     * result is returned.
     */
    private suspend fun runInputSession(receiver: Any?): Any? {
        val scope = receiver as CoroutineScope
        val owner = arg1 as i0.c_2
        val session = slot1 as f2.t0_2
        val inputView = session.a
        val connectionHost = i0.k_2(inputView)
        val sessionView = session.a
        val request = i0.p_2(sessionView, i0.b_2(arg2 as i0.l_2), connectionHost)
        // The extra coroutine is launched only when the flag `h0.d.a` is true.
        if (h0.d.a) {
            scope.launch(block = j0_2(owner, connectionHost, null, 17) as suspend CoroutineScope.() -> Unit)
        }
        (arg0 as ((i0.p_2) -> Any?)?)?.invoke(request)
        owner.c = request
        return try {
            session.a(request)
        } finally {
            owner.c = null
        }
    }

    /**
     * Streams query results to the collector in `arg0`. A producer coroutine runs on the
     * database's query dispatcher and sends into `resultChannel`, and `emitAll` forwards each
     * value until that channel closes.
     */
    private suspend fun runQueryFlow(receiver: Any?): Any? {
        val scope = receiver as CoroutineScope
        val db: WorkDatabase = slot1 as WorkDatabase_Impl
        val observerChannel = Channel<Unit>(Channel.CONFLATED)
        val observer = j6.c_2(arg1 as Array<String>, observerChannel)
        // A conflated channel keeps at most one pending signal, so this initial send is queued
        // before any table change and later bursts of changes collapse into one.
        observerChannel.trySend(Unit)
        // a transaction element in the calling context is rejected
        if (scope.coroutineContext[m5.p_2.a] != null) {
            throw ClassCastException()
        }
        // The dispatcher is cached in the database's `j` map under "QueryDispatcher". The first
        // call wraps executor `db.b`, and later calls reuse that dispatcher.
        val backingFields = db.j
        var queryDispatcher = backingFields["QueryDispatcher"]
        if (queryDispatcher == null) {
            val executor: Executor = db.b
            queryDispatcher = executor.asCoroutineDispatcher()
            backingFields["QueryDispatcher"] = queryDispatcher
        }
        // Rendezvous channel: each send waits until the collector takes the value, so the producer
        // never runs ahead of the consumer.
        val resultChannel = Channel<Any?>()
        scope.launch(
            queryDispatcher as CoroutineDispatcher,
            block = c3_2(db, observer, observerChannel, arg2 as r1_2, resultChannel, null, 1)
                as suspend CoroutineScope.() -> Unit,
        )
        (arg0 as FlowCollector<Any?>).emitAll(resultChannel)
        return Unit
    }

    /**
     * Runs `g0.o0` on the IO dispatcher to get a Boolean, then shows `slot1` as a short toast when
     * it is true and `arg0` when it is false.
     */
    private suspend fun runSave(): Any? {
        val context = slot0 as Context
        val saved = withContext(
            Dispatchers.IO,
            g0.o0(context, arg1 as Uri, arg2 as Function0<*>, null, 2) as suspend CoroutineScope.() -> Boolean,
        )
        Toast.makeText(context, (if (saved) slot1 else arg0) as String, Toast.LENGTH_SHORT).show()
        return Unit
    }

    /**
     * Runs the loader on IO. A result goes into the state in `arg0`; any thrown error puts its
     * message, or its `toString` when the message is null, into `arg1`. The Boolean state in
     * `arg2` becomes false after either outcome.
     */
    private suspend fun runLoad(): Any? {
        val request = slot1 as LoadRequest
        runCatching {
            val loader = RequestLoader(request)
            withContext(Dispatchers.IO, LoadTask(loader, null, 6) as suspend CoroutineScope.() -> LoadResult)
        }.onSuccess {
            (arg0 as MutableState<LoadResult>).value = it
        }.onFailure {
            (arg1 as MutableState<String>).value = it.message ?: it.toString()
        }
        (arg2 as MutableState<Boolean>).value = false
        return Unit
    }

    /**
     * Saves the bundle on IO. On success it posts a notice whose id is the current `nanoTime`
     * string, so each notice value differs from the one before. On failure it first runs
     * `SaveCleanupTask` on IO and then calls `onSaveFailed`. A Result is either success or
     * failure, so only one branch runs.
     */
    private suspend fun runSaveDiagnosticBundle(): Any? {
        val uri = arg2 as Uri
        val saver = arg1 as DiagnosticBundleSaver
        val result = withContext(
            Dispatchers.IO,
            k0_2(saver, uri, null, 9) as suspend CoroutineScope.() -> Result<Unit>,
        )
        if (result.isSuccess) {
            val string = saver.context.getString(R.string.set_save_diagnostic_bundle_done)
            saver.noticeState.value = Notice(NoticeType.SUCCESS, string, 1.6f, System.nanoTime().toString())
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            withContext(Dispatchers.IO, SaveCleanupTask(saver, uri, null, 3) as suspend CoroutineScope.() -> Any?)
            saver.onSaveFailed(error)
        }
        return Unit
    }

    /**
     * Requests a license token and returns the parsed token.
     */
    private suspend fun runLicenseRequest(): Any? {
        val client = arg0 as LicenseClient
        val path = arg2 as String
        val deviceInfo = client.deviceInfoProvider()
        // The caller's parameters are copied into a new map, so the inserted keys never modify the
        // caller's map. `device_id` is always sent, and the name, model and OS version are skipped
        // when blank.
        val params = LinkedHashMap(arg1 as Map<String, String>)
        params["v"] = "2"
        params["device_id"] = deviceInfo.deviceId
        if (!deviceInfo.deviceName.isBlank()) {
            params["device_name"] = deviceInfo.deviceName
        }
        if (!deviceInfo.deviceModel.isBlank()) {
            params["device_model"] = deviceInfo.deviceModel
        }
        if (!deviceInfo.osVersion.isBlank()) {
            params["os_version"] = deviceInfo.osVersion
        }
        // All trailing slashes are trimmed from the base URL before joining, so a base ending in
        // two slashes loses both.
        val url = UrlJoiner.join(client.baseUrl.trimEnd('/'), path)
        val response = client.request(path, url, params, AnonymousAuth)
        val token = response.token
        if (token != null) {
            return LicenseClient.parseToken(client, token)
        }
        // With no token and no credential request, the first response's error is thrown without a
        // retry.
        if (!response.needsCredential) {
            throw response.toException()
        }
        // retry once with the stored credential
        val credential = client.credentialProvider() ?: throw response.toException()
        val retried = client.request(path, url, params, CredentialAuth(credential))
        val retriedToken = retried.token ?: throw retried.toException()
        return LicenseClient.parseToken(client, retriedToken)
    }

    /**
     * Runs the recomposer until the frame-clock block finishes. Under lock `b` it rethrows a
     * stored close cause and rejects a state at or below ShuttingDown or an existing runner. It
     * then records the calling job in `c`, registers an apply observer and adds `info` to the
     * shared running set, and the finally block undoes each of these steps.
     */
    private suspend fun runRecomposition(receiver: Any?): Any? {
        val callingJob = (receiver as CoroutineScope).coroutineContext.job
        val recomposer = arg0 as p1_2
        synchronized(recomposer.b) {
            val closeCause = recomposer.d
            if (closeCause != null) {
                throw closeCause
            }
            if ((recomposer.t.value as u0.m1_2) <= u0.m1_2.ShuttingDown) {
                throw IllegalStateException("Recomposer shut down")
            }
            if (recomposer.c != null) {
                throw IllegalStateException("Recomposer already running")
            }
            recomposer.c = callingJob
            recomposer.v()
        }
        val applyObserver = CallbackGroup(19, recomposer)
        e1.m_2.f(e1.m_2.a)
        synchronized(e1.m_2.c) {
            // Observers are added to `h` under lock `c`, so concurrent registrations are not lost.
            e1.m_2.h = e1.m_2.h + applyObserver
        }
        val handle = ObserverDisposer(9, applyObserver)
        val info = recomposer.w
        // append this recomposer's info to the shared ordered set of running ones
        while (true) {
            val runningFlow = p1_2.x
            val current = runningFlow.value as x0.e_2
            var next = current as a1.b_2
            val end = b1.b_2.a
            val links = next.c
            // The set maps each element to a pair (previous, next), using `b1.b_2.a` as the end
            // marker, and `a1.b_2` holds (first, last, links). If the set is empty, `info` becomes
            // both first and last with both links at the end. Otherwise the old last's next is
            // pointed at `info`, and `info` (previous = old last, next = end) becomes the new
            // last.
            if (!links.containsKey(info)) {
                if (next.isEmpty()) {
                    next = a1.b_2(info, info, links.b(info, a1.a_2(end, end)))
                } else {
                    val last = next.b
                    val lastLinks = links.get(last)!!
                    val beforeLast = (lastLinks as a1.a_2).a
                    val updated = links.b(last, a1.a_2(beforeLast, info)).b(info, a1.a_2(last, end))
                    next = a1.b_2(next.a, info, updated)
                }
            }
            // If `info` was already present, `next` is the same object and the loop exits without
            // writing. If another thread changed the value, the compare-and-set fails and the loop
            // rebuilds from the new value.
            if (current === next || runningFlow.compareAndSet(current, next)) {
                break
            }
        }
        try {
            // The compositions are taken under the lock and then processed outside it, calling
            // `s()` on each one.
            val compositions = synchronized(recomposer.b) {
                recomposer.y()
            }
            for (index in 0 until compositions.size) {
                (compositions[index] as u0.v_2).s()
            }
            coroutineScope(FrameClockBlock(arg1 as o1_2, arg2 as u0.s0_2, null, 3) as suspend CoroutineScope.() -> Any?)
        } finally {
            handle.dispose()
            synchronized(recomposer.b) {
                // `c` is cleared only if it still holds this run's job, so a job recorded by a
                // later run is left in place.
                if (recomposer.c === callingJob) {
                    recomposer.c = null
                }
                recomposer.v()
            }
            u0.r0_2.b(recomposer.w)
        }
        return Unit
    }

    private suspend fun runGesture(receiver: Any?): Any? {
        val gestureScope = receiver as s1_2
        val request = arg1 as w.c_2
        val node = arg0 as w.h_2
        val logic = slot1 as j2_2
        // `logic.e` is assigned before `logic.a` runs, so the callbacks built on the next line see
        // the new value.
        logic.e = w.h_2.L0(node, request)
        logic.a(c.f_2(node, arg2 as Job, gestureScope, 16), b0.n_2(node, logic, request, 8))
        return Unit
    }

    private suspend fun runPointerInput(receiver: Any?): Any? {
        val scope = receiver as CoroutineScope
        val pointerScope = slot1 as y1.u_2
        // Wraps the receiver scope, both callbacks and the state in a `b2_2` handler and passes it
        // to `w.o1_2.d` with the pointer scope. The method returns once that call returns.
        val handler = b2_2(scope, arg0 as Function3<*, *, *, *>, arg1 as Function1<*, *>, arg2 as w.y0_2, null)
        w.o1_2.d(pointerScope, handler)
        return Unit
    }

    /**
     * Runs the update check. The `!!` on `applicationContext` throws inside `runCatching`, so a
     * null context is reported as a failed check. The state in `arg0` is set to false after either
     * outcome.
     */
    private suspend fun runUpdateCheck(activity: AboutActivity): Any? {
        val checking = arg0 as MutableState<Boolean>
        runCatching {
            val applicationContext = activity.applicationContext!!
            UpdateChecker(UpdateFetcher(applicationContext, 0), UpdatePrompt(activity, 0)).check(true) as ChuteUpdateInfo?
        }.onSuccess { info ->
            checking.value = false
            (arg1 as MutableState<ChuteUpdateInfo?>).value = info
            if (info == null) { // no update available
                val msg = activity.getString(R.string.upd_up_to_date)
                activity.showMessage(msg, NoticeType.SUCCESS)
            } else {
                (arg2 as MutableState<Boolean>).value = true
            }
        }.onFailure {
            checking.value = false
            val msg = activity.getString(R.string.upd_check_failed)
            activity.showMessage(msg, NoticeType.FAIL)
        }
        return Unit
    }

    /**
     * Runs the import in the current context, capturing the `canAddConfiguration` reference of the
     * gate held at that moment. The outcome or the thrown error is wrapped in a Result and handed
     * to `SelectionImportResultTask` on the main dispatcher.
     */
    private suspend fun runConfigImport(activity: ConfigurationSelectionActivity): Any? {
        val importer = slot1 as ConfigurationImporter
        val doc = arg0 as ChuteConfigurationDocument
        val name = arg2 as String
        val result = runCatching {
            val repo = activity.configurationRepository
            val gate = activity.licenseFeatureGate
            importer.importConfiguration(doc, repo, gate::canAddConfiguration, name) as ImportOutcome
        }
        withContext(
            Dispatchers.Main,
            SelectionImportResultTask(result, activity, null, 0) as suspend CoroutineScope.() -> Any?,
        )
        return Unit
    }

    /**
     * Runs the diagnostics task on IO with the two strings from the slots. Success sets the state
     * in `arg0`, and failure puts its message or `toString` in `arg1`. The state in `arg2` becomes
     * false either way.
     */
    private suspend fun runTailscaleDiagnostics(): Any? {
        val result = withContext(
            Dispatchers.IO,
            TailscaleDiagnosticsTask(slot0 as String, slot1 as String, null, 1)
                as suspend CoroutineScope.() -> Result<KLTailscaleEngineDiagnostics>,
        )
        result.onSuccess {
            (arg0 as MutableState<KLTailscaleEngineDiagnostics>).value = it
        }.onFailure {
            (arg1 as MutableState<String>).value = it.message ?: it.toString()
        }
        (arg2 as MutableState<Boolean>).value = false
        return Unit
    }

    /**
     * Does the same as `runConfigImport`, but passes the result to `MainImportResultTask`. It runs
     * for tag 15 and for any tag not listed in `execute`.
     */
    private suspend fun runMainImport(activity: MainActivity): Any? {
        val importer = slot1 as ConfigurationImporter
        val doc = arg0 as ChuteConfigurationDocument
        val name = arg2 as String
        val result = runCatching {
            val repo = activity.configurationRepository
            val gate = activity.licenseFeatureGate
            importer.importConfiguration(doc, repo, gate::canAddConfiguration, name) as ImportOutcome
        }
        withContext(
            Dispatchers.Main,
            MainImportResultTask(result, activity, null, 1) as suspend CoroutineScope.() -> Any?,
        )
        return Unit
    }
}
