/*
 * Runs user JavaScript on QuickJS runtimes reached through KLQuickJSNative, one admitted Execution
 * per run. executeScript admits the run under admissionLock caps and loads its source on the
 * sourceLoadExecutor pool. loadSourceForExecution stores the source against a shared byte budget
 * and hands the run to the single KL.JS.Engine thread. There beginExecution takes a pooled
 * context, injects globals, arms a watchdog and evaluates the wrapped source. The script reaches
 * Kotlin through a JSON callback that handleNativeCall dispatches. Once the bridge reports done,
 * scheduleFinish queues finishExecution, which tears everything down and calls the completion;
 * clearAll bumps a generation so every admitted run becomes invalid.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLQuickJSNative
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import com.CalreZa.KLNEKit.Utils.QuickJSJSONBridgeCallback
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.jna.Pointer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * One engine holds its pools and counters, but all JavaScript from every instance runs on the one
 * companion thread behind jsQueue.
 */
class KLSJSEngine {
    private val persistentStore = KLSJSPersistentStore()
    private val notification = KLSJSNotification()
    private val control = KLSJSControl()
    /**
     * Read once at construction. When false, executeScript answers Passthrough at once,
     * acquireContext returns null and the diagnostics return null.
     */
    private val quickJSAvailable = KLQuickJSNative.isAvailable()
    /**
     * A single daemon thread carries every watchdog, script timer and diagnostic interrupt. These
     * tasks only post work to the JS queue or request an interrupt, so they stay short.
     * removeOnCancelPolicy drops a cancelled task from the queue immediately, which keeps
     * queuedTimersForTesting to live tasks.
     */
    private val timerScheduler = ScheduledThreadPoolExecutor(
        1,
        ThreadFactory { runnable -> Thread(runnable, "KL.JS.Timer").apply { isDaemon = true } }
    ).also { scheduler ->
        scheduler.removeOnCancelPolicy = true
    }
    /**
     * A fixed pool of MAXIMUM_CONCURRENT_SOURCE_LOADS threads with a bounded queue, so running
     * plus queued loads reach MAXIMUM_OUTSTANDING_SOURCE_LOADS. The queue always has at least one
     * slot: with 4 threads and an outstanding limit of 4, the queue holds 1. AbortPolicy throws
     * RejectedExecutionException when both are full, and both callers catch it and give up on the
     * load.
     */
    private val sourceLoadExecutor = ThreadPoolExecutor(
        MAXIMUM_CONCURRENT_SOURCE_LOADS,
        MAXIMUM_CONCURRENT_SOURCE_LOADS,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(
            (MAXIMUM_OUTSTANDING_SOURCE_LOADS - MAXIMUM_CONCURRENT_SOURCE_LOADS).coerceAtLeast(1)
        ),
        ThreadFactory { runnable -> Thread(runnable, "KL.JS.SourceLoad").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )

    /**
     * A native runtime and context pair plus the AtomicReference that its native callback reads,
     * so native calls are routed to whichever Execution currently owns the context. Keeping
     * nativeCallback here keeps the JNA callback object strongly reachable for as long as the
     * native side may call it.
     */
    internal data class PooledContext(
        val runtime: Pointer,
        val context: Pointer,
        val activeExecution: AtomicReference<Execution?>,
        val nativeCallback: QuickJSJSONBridgeCallback
    ) {
        // requestInterrupt and markDestroyed share this lock, so an interrupt from the timer
        // thread either finishes before the context is marked destroyed or sees the flag and skips
        // the native call.
        private val lifetimeLock = Any()
        private var destroyed = false

        fun markDestroyed() {
            synchronized(lifetimeLock) {
                destroyed = true
            }
        }

        // Called from the watchdog, from invalidateExecution and from the diagnostic timeout,
        // often on a thread other than the one running the script.
        fun requestInterrupt() {
            synchronized(lifetimeLock) {
                if (!destroyed) {
                    KLQuickJSNative.requestInterrupt(runtime)
                }
            }
        }
    }

    /**
     * Ready contexts used as a stack; guarded by contextPoolLock, with native creation always done
     * outside the lock.
     */
    private val contextPool = mutableListOf<PooledContext>()
    /**
     * Flips once, so only the first acquireContext prefills the pool.
     */
    private val contextPoolInitialized = AtomicBoolean(false)
    private val contextPoolLock = Any()
    /**
     * Guards activeExecutions, executionGeneration, both outstanding counters and
     * globalTimerCount, so cap checks and increments happen as one step.
     */
    private val admissionLock = Any()
    private val activeExecutions = mutableSetOf<Execution>()
    /**
     * Stamped into each Execution at admission; clearAll increments it, and any run whose stamp
     * differs fails isExecutionValidLocked.
     */
    private var executionGeneration = 1L
    private var outstandingExecutionCount = 0
    /**
     * Sum of every admitted run's reservedSourceBytes: a full MAXIMUM_SCRIPT_SOURCE_BYTES at
     * claim, the real size after storeSource, zero after takeSource or release.
     */
    private var outstandingExecutionSourceBytes = 0
    private var globalTimerCount = 0

    /**
     * Heap in use when the engine is built. beginExecution refuses runs once usage exceeds this by
     * MEMORY_HARD_LIMIT_MB; a zero baseline, from no QuickJS or a failed read, turns that check
     * off.
     */
    private val memoryBaselineMB: Long = if (quickJSAvailable) currentMemoryUsageMB() else 0L

    /**
     * Per-run state touched by the load pool, the JS thread, the timer thread and HTTP callbacks,
     * so flags are atomics and handles are volatile.
     */
    internal class Execution(
        val script: KLSJSScript,
        val bridge: KLSJSBridge,
        val completion: (KLSJSDoneAction, Map<String, Any?>?) -> Unit,
        val generation: Long,
        val startNanos: Long,
        val deadlineNanos: Long
    ) {
        /**
         * finished lets finishExecution run its teardown once; finishQueued folds repeated
         * scheduleFinish calls into one queued task; admissionReleased makes releaseAdmission run
         * once; timedOut and invalidated record which path ended the run.
         */
        val finished = AtomicBoolean(false)
        val finishQueued = AtomicBoolean(false)
        val admissionReleased = AtomicBoolean(false)
        val timedOut = AtomicBoolean(false)
        val invalidated = AtomicBoolean(false)
        /**
         * Injected as __klneRunId so the script's context carries this run's identity.
         */
        val id = UUID.randomUUID().toString()
        @Volatile var source: String? = null
        /**
         * Starts at the full per-script allowance because claimExecution reserves that much before
         * the real size is known.
         */
        @Volatile var reservedSourceBytes: Int = MAXIMUM_SCRIPT_SOURCE_BYTES
        @Volatile var pooledContext: PooledContext? = null
        @Volatile var httpClient: KLSJSHTTPClient? = null
        @Volatile var watchdog: ScheduledFuture<*>? = null
        /**
         * Scheduled timers keyed by the script-side id such as "timer:3". timerClaims counts them
         * against MAXIMUM_TIMERS_PER_EXECUTION. timerIdsPastDeadline holds ids whose delay reaches
         * past the deadline: they never fire, yet they keep the run from being idle until cleared
         * or timed out.
         */
        val timers = ConcurrentHashMap<String, ScheduledFuture<*>>()
        val timerClaims = AtomicInteger(0)
        val timerIdsPastDeadline: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    }

    /**
     * Where a persistent store call lands: an explicit key, or the running script's path when no
     * key is given.
     */
    sealed class PersistentStoreEntry {
        data class Key(val key: String) : PersistentStoreEntry()
        data class Script(val scriptPath: String) : PersistentStoreEntry()
    }

    /**
     * Runs block on the JS thread and returns its value. On that thread it runs inline, because
     * blocking the only JS thread on work queued behind itself would never finish. Elsewhere
     * runBlocking parks the caller until the block completes, and exceptions reach the caller.
     */
    private fun <T> syncOnJSQueue(block: () -> T): T {
        if (java.lang.Thread.currentThread() === jsThread.get()) {
            return block()
        }
        return runBlocking { withContext(jsDispatcher) { block() } }
    }

    /**
     * Fire-and-forget post to the JS thread; jsQueue's SupervisorJob keeps one failing block from
     * cancelling later ones.
     */
    private fun dispatchOnJSQueue(block: () -> Unit) {
        jsQueue.launch { block() }
    }

    /**
     * Builds a runtime and context, registers the JSON callback and evaluates the bootstrap. Each
     * failing step destroys what earlier steps made before throwing, and every caller wraps this
     * in runCatching and treats a failure as no context.
     */
    private fun createPooledContext(): PooledContext {
        val runtime = KLQuickJSNative.createRuntime()
            ?: throw IllegalStateException("Unable to create QuickJS runtime")
        val context = KLQuickJSNative.createContext(runtime)
            ?: run {
                KLQuickJSNative.destroyRuntime(runtime)
                throw IllegalStateException("Unable to create QuickJS context")
            }
        val activeExecution = AtomicReference<Execution?>(null)
        // Invoked by native code while JavaScript runs in this context. activeExecution is read
        // per call, so native calls from a context with no run attached reach handleNativeCall
        // with a null execution.
        val nativeCallback = object : QuickJSJSONBridgeCallback {
            override fun invoke(request: String, output: Pointer?, capacity: Int, userData: Pointer?): Int {
                // Any exception inside a handler becomes a null result, which Gson serialises as
                // the text null.
                val result = try {
                    handleNativeCall(activeExecution.get(), request)
                } catch (_: Throwable) {
                    null
                }
                // The handler's value crosses back as JSON text; true becomes the four bytes
                // "true".
                val encoded = KLSJSJSON.gson.toJson(result).toByteArray(Charsets.UTF_8)
                // The encoded result must be strictly smaller than capacity and at most 1 MiB,
                // else -1 is returned and nothing is written. With capacity 5, "true" (4 bytes)
                // fits and "false" (5 bytes) does not.
                if (output == null || encoded.size >= capacity || encoded.size > MAXIMUM_NATIVE_RESULT_BYTES) {
                    return -1
                }
                output.write(0, encoded, 0, encoded.size)
                return encoded.size
            }
        }
        if (!KLQuickJSNative.registerJSONCallback(context, nativeCallback)) {
            KLQuickJSNative.destroyContext(context)
            KLQuickJSNative.destroyRuntime(runtime)
            throw IllegalStateException("QuickJS JSON callback ABI is unavailable")
        }
        // A null result or text starting with "Error:" means the globals are not in place, and the
        // half-built context is destroyed.
        val bootstrapResult = KLQuickJSNative.eval(context, bridgeBootstrapSource())
        if (bootstrapResult == null || bootstrapResult.startsWith("Error:")) {
            KLQuickJSNative.destroyContext(context)
            KLQuickJSNative.destroyRuntime(runtime)
            throw IllegalStateException("Unable to prepare QuickJS globals")
        }
        return PooledContext(runtime, context, activeExecution, nativeCallback)
    }

    /**
     * Runs on the JS thread once the source is stored. Each early exit forces Passthrough or
     * Timeout, or schedules finish, so every admitted run ends through finishExecution.
     */
    private fun beginExecution(execution: Execution) {
        // Already done, or made invalid by clearAll or a release: skip straight to finishing.
        if (execution.bridge.doneCalled || !isExecutionValid(execution)) {
            scheduleFinish(execution)
            return
        }
        // takeSource moves the text out of the shared budget; null means the run was invalidated
        // or the source was already taken.
        val source = takeSource(execution) ?: run {
            execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return
        }
        // Loading may have used up the whole deadline.
        if (System.nanoTime() >= execution.deadlineNanos) {
            timeoutExecution(execution)
            return
        }
        // The limit is relative to the baseline: with a 200 MB baseline, a run is passed through
        // once usage exceeds 712 MB.
        val memoryMB = currentMemoryUsageMB()
        if (memoryBaselineMB > 0 && memoryMB > memoryBaselineMB + MEMORY_HARD_LIMIT_MB) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "JavaScript memory usage $memoryMB MB is over the limit, ${execution.script.name} passed through" },
                    KLLogLevel.Warning
                )
            }
            execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return
        }
        // Null when QuickJS is missing or a fresh context cannot be built.
        val pooled = acquireContext() ?: run {
            execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return
        }
        // pooledContext lets callWithDeadline, timeouts and teardown reach this runtime;
        // activeExecution routes the script's native calls to this run.
        execution.pooledContext = pooled
        pooled.activeExecution.set(execution)
        injectExecutionGlobals(execution, pooled)
        // Only types that keep $httpClient get a client. Its completion hops to the JS thread and
        // delivers to __klneDeliverHTTP only while the run may still enter JavaScript, then in
        // finally always calls finish and the idle check. A request that settles after done or
        // timeout therefore still gives back its pending slot.
        if (scriptTypeHasHTTPClient(execution.script.type)) {
            val client = KLSJSHTTPClient(
                { remainingMillis(execution) },
                { callbackId, error, response, data, finish ->
                    dispatchOnJSQueue {
                        try {
                            if (canEnterJavaScript(execution)) {
                                val payload = KLSJSJSON.gson.toJson(listOf(callbackId, error, response, data))
                                val result = callWithDeadline(execution, "__klneDeliverHTTP", payload)
                                logCallbackException(execution, result)
                            }
                        } finally {
                            finish()
                            completeExecutionIfIdle(execution)
                        }
                    }
                }
            )
            execution.httpClient = client
            execution.bridge.httpClient = client
        }
        // Armed after the globals are set and before evaluation, so a script that loops forever is
        // interrupted at the deadline.
        startWatchdog(execution)
        // The eval's result is the completion value of the last statement; a thrown exception
        // becomes JS_EXCEPTION_PREFIX plus its message through the wrapper's catch.
        val result = callEvalWithDeadline(execution, wrappedForExceptionDetection(source))
        // The script called $done during evaluation; finishing is already queued through the
        // bridge's completion hook.
        if (execution.bridge.doneCalled) return
        // The watchdog fired, or the deadline passed while native evaluation ran.
        if (execution.timedOut.get() || System.nanoTime() >= execution.deadlineNanos) {
            timeoutExecution(execution)
            return
        }
        if (result == null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Script ${execution.script.name} returned no result" },
                    KLLogLevel.Warning
                )
            }
            execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return
        }
        // The marker may appear anywhere in the text, and logScriptException later drops a
        // trailing quote after it; a bare "Error:" covers failures the wrapper did not catch.
        if (result.contains(JS_EXCEPTION_PREFIX) || result.startsWith("Error:")) {
            logScriptException(execution, result)
            execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return
        }
        // No $done yet: the run finishes as Passthrough only if no timer, past-deadline timer id
        // or HTTP request is outstanding; otherwise those callbacks repeat this check.
        completeExecutionIfIdle(execution)
    }

    /**
     * Hands the remaining time to the native runtime as its deadline, then evaluates.
     * clearInterrupt in finally keeps a pending interrupt from carrying over to the next call on
     * this runtime.
     */
    private fun callEvalWithDeadline(execution: Execution, source: String): String? {
        val context = execution.pooledContext ?: return null
        val timeout = remainingMillis(execution)
        if (timeout <= 0) {
            timeoutExecution(execution)
            return null
        }
        KLQuickJSNative.setDeadline(context.runtime, timeout)
        return try {
            KLQuickJSNative.eval(context.context, source)
        } finally {
            KLQuickJSNative.clearInterrupt(context.runtime)
        }
    }

    /**
     * The same deadline handling as callEvalWithDeadline, for calling a named global function with
     * a JSON array of arguments.
     */
    private fun callWithDeadline(execution: Execution, fnName: String, argsJson: String): String? {
        val context = execution.pooledContext ?: return null
        val timeout = remainingMillis(execution)
        if (timeout <= 0) {
            timeoutExecution(execution)
            return null
        }
        KLQuickJSNative.setDeadline(context.runtime, timeout)
        return try {
            KLQuickJSNative.callFunction(context.context, fnName, argsJson)
        } finally {
            KLQuickJSNative.clearInterrupt(context.runtime)
        }
    }

    /**
     * Each global is set from JSON text, with the literal null where a value does not apply.
     * $script.startTime is startNanos in seconds, so 5_000_000_000 ns gives 5.0; sessionID is a
     * new UUID on every run.
     */
    private fun injectExecutionGlobals(execution: Execution, pooled: PooledContext) {
        val ptr = pooled.context
        KLQuickJSNative.setGlobal(ptr, "__klneRunId", KLSJSJSON.gson.toJson(execution.id))
        KLQuickJSNative.setGlobal(ptr, "\$argument", KLSJSJSON.gson.toJson(execution.script.argument))
        KLQuickJSNative.setGlobal(
            ptr,
            "\$script",
            KLSJSJSON.gson.toJson(
                mapOf(
                    "name" to execution.script.name,
                    "type" to execution.script.type.typeString(),
                    "startTime" to execution.startNanos / 1_000_000_000.0,
                    "sessionID" to UUID.randomUUID().toString()
                )
            )
        )
        KLQuickJSNative.setGlobal(ptr, "\$request", execution.bridge.requestWrapper?.toJSON() ?: "null")
        KLQuickJSNative.setGlobal(ptr, "\$response", execution.bridge.responseWrapper?.toJSON() ?: "null")
        // Only DNS scripts get the request hostname, or an empty string when there is no request.
        if (execution.script.type == KLSJSScriptType.DNS) {
            KLQuickJSNative.setGlobal(ptr, "\$domain", KLSJSJSON.gson.toJson(execution.bridge.requestWrapper?.hostname ?: ""))
        } else {
            KLQuickJSNative.setGlobal(ptr, "\$domain", "null")
        }
        if (execution.script.type == KLSJSScriptType.Cron) {
            KLQuickJSNative.setGlobal(ptr, "\$cronexp", KLSJSJSON.gson.toJson(execution.script.cronExpression ?: ""))
        } else {
            KLQuickJSNative.setGlobal(ptr, "\$cronexp", "null")
        }
        if (execution.script.type == KLSJSScriptType.Event) {
            // Fallback order: the event that fired, then the script's configured event, then
            // "network-changed"; empty strings count as absent.
            val eventName = execution.bridge.firedEventName
                ?.takeIf { it.isNotEmpty() }
                ?: execution.script.eventName?.takeIf { it.isNotEmpty() }
                ?: "network-changed"
            KLQuickJSNative.setGlobal(ptr, "\$event", KLSJSJSON.gson.toJson(mapOf("name" to eventName)))
        } else {
            KLQuickJSNative.setGlobal(ptr, "\$event", "null")
        }
        // The bootstrap installs $httpClient in every context, so it is deleted for Rule and DNS
        // runs; String.fromCharCode(36) builds the dollar sign as the bootstrap's D does.
        if (!scriptTypeHasHTTPClient(execution.script.type)) {
            KLQuickJSNative.eval(ptr, "delete globalThis[String.fromCharCode(36) + 'httpClient'];")
        }
        // Must follow the $request and $response assignments: it turns their byte markers into
        // Uint8Array values and wraps their headers for case-insensitive lookup.
        KLQuickJSNative.callFunction(ptr, "__klneHydrateBytes", "[]")
    }

    /**
     * A deadline already passed yields a delay of 0, so the watchdog fires at once on the timer
     * thread.
     */
    private fun startWatchdog(execution: Execution) {
        val delay = remainingMillis(execution).coerceAtLeast(0)
        execution.watchdog = timerScheduler.schedule(
            Runnable { timeoutExecution(execution) },
            delay,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * compareAndSet folds concurrent calls into one queued task. The flag is cleared before
     * finishExecution runs so a later call can queue again; finishExecution's own guard makes any
     * extra run a no-op.
     */
    private fun scheduleFinish(execution: Execution) {
        if (!execution.finishQueued.compareAndSet(false, true)) return
        dispatchOnJSQueue {
            execution.finishQueued.set(false)
            finishExecution(execution)
        }
    }

    /**
     * Runs only after the bridge is done, and the finished flag limits teardown to once. Order:
     * watchdog, timers, HTTP requests, detach and destroy the context, release admission, then
     * call the completion last with the bridge's action and result.
     */
    private fun finishExecution(execution: Execution) {
        if (!execution.bridge.doneCalled || !execution.finished.compareAndSet(false, true)) return
        execution.watchdog?.cancel(false)
        execution.watchdog = null
        cancelAllTimers(execution)
        execution.httpClient?.cancelAllPending()
        execution.httpClient = null
        execution.bridge.httpClient = null
        val pooled = execution.pooledContext
        execution.pooledContext = null
        pooled?.let {
            // compareAndSet clears the owner only if it is still this run.
            it.activeExecution.compareAndSet(execution, null)
            releaseContext(it)
        }
        releaseAdmission(execution)
        // Elapsed wall time since admission, in seconds: 3.2e9 ns gives 3.2, which is over 3.0 and
        // is logged at Developer level.
        val elapsed = (System.nanoTime() - execution.startNanos) / 1_000_000_000.0
        if (elapsed > 3.0) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "JavaScript execution took $elapsed s" },
                    KLLogLevel.Developer
                )
            }
        }
        execution.completion(execution.bridge.doneAction, execution.bridge.doneResult)
    }

    /**
     * Reached from the watchdog, canEnterJavaScript and the deadline checks, on several threads.
     * Locking on the execution makes the flag check and the done attempt one step.
     * tryForceDoneWithAction fails when the bridge is already done, so a run that finished first
     * keeps its own action and only the winning caller logs, interrupts and cancels timers.
     */
    private fun timeoutExecution(execution: Execution) {
        val shouldLog = synchronized(execution) {
            if (execution.timedOut.get() ||
                execution.invalidated.get() ||
                !execution.bridge.tryForceDoneWithAction(KLSJSDoneAction.Timeout)
            ) {
                false
            } else {
                execution.timedOut.set(true)
                true
            }
        }
        if (!shouldLog) return
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "Script ${execution.script.name} timed out" },
                KLLogLevel.Warning
            )
        }
        execution.pooledContext?.requestInterrupt()
        cancelAllTimers(execution)
    }

    /**
     * Answers the script's setTimeout; false makes the JS side drop its callback. Rejected ids are
     * blank or already scheduled; a delay that is not finite is rejected too.
     */
    private fun scheduleTimer(execution: Execution, timerId: String, delaySeconds: Double): Boolean {
        if (!canEnterJavaScript(execution) ||
            !delaySeconds.isFinite() ||
            timerId.isBlank() ||
            execution.timers.containsKey(timerId)
        ) {
            return false
        }
        val remaining = remainingMillis(execution)
        // Seconds become whole milliseconds, rounded up: 0.0015 s gives 2 ms. Zero or negative
        // delays use MINIMUM_TIMER_DELAY_MILLIS, so 0 gives 100 ms.
        val millis = ceil(max(0.0, delaySeconds) * 1000.0).toLong()
            .let { if (it <= 0L) MINIMUM_TIMER_DELAY_MILLIS else it }
        // A timer that could only fire at or after the deadline is not scheduled. With 500 ms
        // left, a 1000 ms delay only records its id, which keeps the run busy until timeout or
        // clearTimeout; the result is false if the id was already recorded.
        if (millis >= remaining) return execution.timerIdsPastDeadline.add(timerId)
        // Both caps and run validity are checked and claimed under admissionLock, so a clearAll
        // between checks cannot leave claims on a dead run.
        synchronized(admissionLock) {
            if (globalTimerCount >= MAXIMUM_GLOBAL_TIMERS ||
                execution.timerClaims.get() >= MAXIMUM_TIMERS_PER_EXECUTION ||
                !isExecutionValidLocked(execution)
            ) {
                return false
            }
            globalTimerCount += 1
            execution.timerClaims.incrementAndGet()
        }
        // The scheduled task only posts fireTimer to the JS thread; if scheduling throws, the
        // claim is returned and the script sees false.
        val scheduled = runCatching {
            val future = timerScheduler.schedule(
                Runnable {
                    dispatchOnJSQueue { fireTimer(execution, timerId) }
                },
                millis,
                TimeUnit.MILLISECONDS
            )
            future
        }.getOrNull()
        if (scheduled == null) {
            releaseTimerClaim(execution)
            return false
        }
        // Another call may have added the same id meanwhile; the later one cancels its task and
        // returns its claim.
        val previous = execution.timers.putIfAbsent(timerId, scheduled)
        if (previous != null) {
            scheduled.cancel(false)
            releaseTimerClaim(execution)
            return false
        }
        return true
    }

    /**
     * Cancels a scheduled timer or forgets a past-deadline id; false if the id is neither.
     * Removing the last one may leave the run idle, so the idle check is posted to the JS thread.
     */
    private fun clearTimer(execution: Execution, timerId: String): Boolean {
        val future = execution.timers.remove(timerId)
        if (future != null) {
            future.cancel(false)
            releaseTimerClaim(execution)
        } else if (!execution.timerIdsPastDeadline.remove(timerId)) {
            return false
        }
        dispatchOnJSQueue { completeExecutionIfIdle(execution) }
        return true
    }

    /**
     * Runs on the JS thread. A timer already removed by clearTimer or cancelAllTimers returns
     * here, so a task that was queued before its cancellation never runs the callback. The claim
     * is returned before the callback, so the callback may schedule a new timer within the caps.
     */
    private fun fireTimer(execution: Execution, timerId: String) {
        val removed = execution.timers.remove(timerId)
        if (removed != null) {
            removed.cancel(false)
            releaseTimerClaim(execution)
        } else {
            return
        }
        if (!canEnterJavaScript(execution)) return
        val result = callWithDeadline(execution, "__klneFireTimer", KLSJSJSON.gson.toJson(listOf(timerId)))
        logCallbackException(execution, result)
        completeExecutionIfIdle(execution)
    }

    /**
     * Besides answering, this ends the run as Timeout once the deadline has passed.
     */
    private fun canEnterJavaScript(execution: Execution): Boolean {
        if (execution.bridge.doneCalled || execution.invalidated.get() || !isExecutionValid(execution)) return false
        if (System.nanoTime() >= execution.deadlineNanos) {
            timeoutExecution(execution)
            return false
        }
        return true
    }

    /**
     * Ends the run as Passthrough only when the script set up nothing more to wait for: no
     * scheduled timers, no past-deadline ids, no pending HTTP request.
     */
    private fun completeExecutionIfIdle(execution: Execution) {
        if (execution.bridge.doneCalled ||
            execution.timerIdsPastDeadline.isNotEmpty() ||
            execution.timers.isNotEmpty()
        ) {
            return
        }
        if (execution.httpClient?.hasPendingRequests() == true) {
            return
        }
        execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
    }

    /**
     * Logs a callback's "Error:" result only while the run is still live; results after timeout or
     * $done are dropped.
     */
    private fun logCallbackException(execution: Execution, result: String?) {
        if (result?.startsWith("Error:") != true ||
            execution.timedOut.get() ||
            execution.bridge.doneCalled
        ) {
            return
        }
        logScriptException(execution, result)
    }

    /**
     * Never negative; see nanosToMillis for rounding.
     */
    private fun remainingMillis(execution: Execution): Long {
        return nanosToMillis(execution.deadlineNanos - System.nanoTime()).coerceAtLeast(0)
    }

    /**
     * Rounds up to whole milliseconds so any positive remainder stays positive: 1 ns gives 1,
     * 1_000_000 gives 1, 1_000_001 gives 2, and zero or negative gives 0.
     */
    private fun nanosToMillis(nanos: Long): Long {
        if (nanos <= 0) return 0
        val millis = nanos / 1_000_000L
        val roundedUp = millis + if (nanos % 1_000_000L == 0L) 0L else 1L
        return max(1L, roundedUp)
    }

    /**
     * Zero, negative, NaN and infinite inputs give 0; large values are capped at Long.MAX_VALUE.
     * 2.5 s gives 2_500_000_000 ns.
     */
    private fun secondsToNanos(seconds: Double): Long {
        if (!seconds.isFinite() || seconds <= 0) return 0L
        return min(seconds * 1_000_000_000.0, Long.MAX_VALUE.toDouble()).toLong()
    }

    /**
     * JVM heap in use, in MiB, from Runtime totals; memory QuickJS allocates natively is not part
     * of it, and a failed read gives 0.
     */
    private fun currentMemoryUsageMB(): Long {
        return runCatching {
            val runtime = Runtime.getRuntime()
            (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)
        }.getOrDefault(0L)
    }

    /**
     * Admits a run only if the count is under its cap and a full per-script reservation still
     * fits. If the per-script limit were 1 MiB and the total 4 MiB, claims would stop once more
     * than 3 MiB is reserved. The new run is registered, counted, and reserves the full allowance
     * until storeSource knows the real size.
     */
    private fun claimExecution(
        script: KLSJSScript,
        bridge: KLSJSBridge,
        completion: (KLSJSDoneAction, Map<String, Any?>?) -> Unit,
        startNanos: Long,
        deadlineNanos: Long
    ): Execution? {
        synchronized(admissionLock) {
            if (outstandingExecutionCount >= MAXIMUM_OUTSTANDING_EXECUTIONS ||
                outstandingExecutionSourceBytes >
                MAXIMUM_OUTSTANDING_EXECUTION_SOURCE_BYTES - MAXIMUM_SCRIPT_SOURCE_BYTES
            ) {
                return null
            }
            val execution = Execution(script, bridge, completion, executionGeneration, startNanos, deadlineNanos)
            activeExecutions.add(execution)
            outstandingExecutionCount += 1
            outstandingExecutionSourceBytes += MAXIMUM_SCRIPT_SOURCE_BYTES
            return execution
        }
    }

    /**
     * Locking wrapper for callers that do not already hold admissionLock.
     */
    private fun isExecutionValid(execution: Execution): Boolean {
        synchronized(admissionLock) {
            return isExecutionValidLocked(execution)
        }
    }

    /**
     * Caller holds admissionLock. A run is valid while it has the current generation, is still
     * registered, and has been neither released nor invalidated.
     */
    private fun isExecutionValidLocked(execution: Execution): Boolean {
        return execution.generation == executionGeneration &&
            activeExecutions.contains(execution) &&
            !execution.admissionReleased.get() &&
            !execution.invalidated.get()
    }

    /**
     * Runs once per execution. It subtracts whatever is still reserved: the full allowance if the
     * source was never stored, its real size if stored but not taken, nothing after takeSource.
     * coerceAtLeast(0) keeps both counters from going negative.
     */
    private fun releaseAdmission(execution: Execution) {
        if (!execution.admissionReleased.compareAndSet(false, true)) return
        synchronized(admissionLock) {
            activeExecutions.remove(execution)
            outstandingExecutionCount = (outstandingExecutionCount - 1).coerceAtLeast(0)
            outstandingExecutionSourceBytes =
                (outstandingExecutionSourceBytes - execution.reservedSourceBytes).coerceAtLeast(0)
            execution.reservedSourceBytes = 0
            execution.source = null
        }
    }

    /**
     * Called by clearAll for each admitted run: interrupts running JavaScript, cancels timers and
     * forces Passthrough, after which the bridge hook queues the normal finish.
     */
    private fun invalidateExecution(execution: Execution) {
        if (!execution.invalidated.compareAndSet(false, true)) return
        execution.pooledContext?.requestInterrupt()
        cancelAllTimers(execution)
        execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
    }

    /**
     * Swaps the full reservation for the real size. Example: retained is the total minus this
     * run's reservation; a 10_000-byte source is stored only if 10_000 fits in the total cap minus
     * retained. Too large, invalid or over budget gives false.
     */
    private fun storeSource(execution: Execution, source: String): Boolean {
        val byteCount = source.toByteArray(Charsets.UTF_8).size
        if (byteCount > MAXIMUM_SCRIPT_SOURCE_BYTES) return false
        synchronized(admissionLock) {
            if (!isExecutionValidLocked(execution) || execution.admissionReleased.get()) return false
            val retained = outstandingExecutionSourceBytes - execution.reservedSourceBytes
            if (byteCount > MAXIMUM_OUTSTANDING_EXECUTION_SOURCE_BYTES - retained) return false
            outstandingExecutionSourceBytes = retained + byteCount
            execution.reservedSourceBytes = byteCount
            execution.source = source
            return true
        }
    }

    /**
     * Hands the text to the JS thread once and drops its reservation to 0, since the text then
     * lives only in beginExecution.
     */
    private fun takeSource(execution: Execution): String? {
        synchronized(admissionLock) {
            if (!isExecutionValidLocked(execution) || execution.admissionReleased.get()) return null
            val source = execution.source ?: return null
            execution.source = null
            outstandingExecutionSourceBytes =
                (outstandingExecutionSourceBytes - execution.reservedSourceBytes).coerceAtLeast(0)
            execution.reservedSourceBytes = 0
            return source
        }
    }

    /**
     * Iterates over a copy of the keys; a timer that fireTimer or clearTimer removed first makes
     * remove return null, so each claim is returned once. Past-deadline ids are left in place.
     */
    private fun cancelAllTimers(execution: Execution) {
        for (timerId in execution.timers.keys.toList()) {
            val timer = execution.timers.remove(timerId) ?: continue
            timer.cancel(false)
            releaseTimerClaim(execution)
        }
    }

    /**
     * Both counters are floored at zero.
     */
    private fun releaseTimerClaim(execution: Execution) {
        synchronized(admissionLock) {
            if (execution.timerClaims.get() > 0) {
                execution.timerClaims.decrementAndGet()
            }
            if (globalTimerCount > 0) {
                globalTimerCount -= 1
            }
        }
    }

    /**
     * Rule and DNS scripts are the only types without $httpClient.
     */
    private fun scriptTypeHasHTTPClient(type: KLSJSScriptType): Boolean {
        return type != KLSJSScriptType.Rule && type != KLSJSScriptType.DNS
    }

    /**
     * Rejects file and web import paths and scripts loaded from the web. The path is resolved
     * against the script's folder and normalised before the prefix test: for /a/b/main.js,
     * lib/u.js gives /a/b/lib/u.js, while ../../etc/x and /etc/x end outside /a/b and give null.
     */
    private fun loadImportSource(execution: Execution?, importPath: String): String? {
        if (importPath.startsWith("file://")) return null
        if (importPath.startsWith("http://") || importPath.startsWith("https://")) return null
        // An import is read only from inside the importing script's own local folder.
        val scriptPath = execution?.script?.scriptPath ?: return null
        if (scriptPath.startsWith("http://") || scriptPath.startsWith("https://")) return null
        val folder = File(scriptPath).absoluteFile.parentFile?.toPath()?.normalize() ?: return null
        val resolved = runCatching { folder.resolve(importPath).normalize() }.getOrNull() ?: return null
        if (!resolved.startsWith(folder)) return null
        return loadScriptSourceFromPath(resolved.toString())
    }

    /**
     * Parses the {method, args} object the bootstrap sends and returns a value for nativeCallback
     * to serialise. Malformed JSON or a missing method gives null. done and httpRequest need a
     * live run; setTimeout and clearTimeout need an execution and scheduleTimer rechecks it; the
     * other methods also work with no run attached.
     */
    private fun handleNativeCall(execution: Execution?, json: String?): Any? {
        val decoded = json ?: "null"
        val payload = runCatching {
            JsonParser.parseString(decoded).asJsonObject
        }.getOrNull() ?: return null
        val method = payload.get("method")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?: return null
        val args = payload.getAsJsonArray("args") ?: JsonArray()
        return when (method) {
            "done" -> {
                // The argument crosses as JSON text; a missing or null argument becomes "null".
                if (execution == null || !canEnterJavaScript(execution)) return false
                val doneArgument = element(args, 0)
                execution.bridge.handleDoneCallFromJS(
                    if (doneArgument == null || doneArgument.isJsonNull) "null" else doneArgument.toString()
                )
                true
            }
            "httpRequest" -> {
                if (execution == null || !canEnterJavaScript(execution)) return false
                // callbackId is the script-side http:N key that __klneDeliverHTTP later looks up.
                val callbackId = string(args, 0) ?: return false
                val method = string(args, 1) ?: return false
                val url = string(args, 2) ?: return false
                val options = jsonElementToMap(element(args, 3))
                // False when the run has no client, which is the case for Rule and DNS.
                execution.httpClient?.requestFromBridge(method, url, options, callbackId) ?: false
            }
            "setTimeout" -> {
                if (execution == null) return false
                // The delay arrives in seconds from the bootstrap's setTimeout; a missing id or
                // delay becomes empty or 0.0, which scheduleTimer rejects or raises to the
                // minimum.
                scheduleTimer(execution, string(args, 0).orEmpty(), number(args, 1)?.toDouble() ?: 0.0)
            }
            "clearTimeout" -> {
                if (execution == null) return false
                clearTimer(execution, string(args, 0).orEmpty())
            }
            "console" -> {
                // warn and error log at Warning level, every other level at Verbose; each is
                // written only when the file log level and log section allow it.
                val level = string(args, 0) ?: "log"
                val message = string(args, 1) ?: ""
                when (level) {
                    "warn" -> if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "[JS] $message" }, KLLogLevel.Warning)
                    }
                    "error" -> if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "[JS error] $message" }, KLLogLevel.Warning)
                    }
                    else -> if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "[JS] $message" }, KLLogLevel.Verbose)
                    }
                }
                true
            }
            "persistentRead" -> {
                when (val target = persistentStoreEntry(execution, args, 0, "read")) {
                    is PersistentStoreEntry.Key -> persistentStore.readForKey(target.key)
                    is PersistentStoreEntry.Script -> persistentStore.readForScript(target.scriptPath)
                    null -> null
                }
            }
            "persistentWrite" -> {
                // Argument order is data then key, as the bootstrap's write(data, key) sends them;
                // JSON null reaches the store as null.
                val value = element(args, 0) ?: return false
                val target = persistentStoreEntry(execution, args, 1, "write") ?: return false
                val decodedValue = if (value.isJsonNull) null else KLSJSJSON.gson.fromJson(value, Any::class.java)
                when (target) {
                    is PersistentStoreEntry.Key -> persistentStore.write(decodedValue, target.key)
                    is PersistentStoreEntry.Script -> persistentStore.writeForScript(decodedValue, target.scriptPath)
                }
            }
            "persistentRemove" -> {
                when (val target = persistentStoreEntry(execution, args, 0, "remove")) {
                    is PersistentStoreEntry.Key -> persistentStore.removeForKey(target.key)
                    is PersistentStoreEntry.Script -> persistentStore.removeForScript(target.scriptPath)
                    // Without a key or script path there is nothing to remove, and the script sees
                    // false.
                    null -> return false
                }
                true
            }
            "notificationPost" -> {
                // Any missing argument reaches post as null.
                notification.post(string(args, 0), string(args, 1), string(args, 2), jsonElementToMap(element(args, 3)))
                true
            }
            "controlGetPolicyGroups" -> control.getPolicyGroups()
            "controlGetActiveConnections" -> control.getActiveConnections()
            "controlSelectGroupDetails" -> control.selectGroupDetails()
            "controlSelectPolicy" -> {
                // A missing or non-text argument makes the whole call answer false before the
                // control is touched.
                control.selectPolicy(string(args, 0) ?: return false, string(args, 1) ?: return false)
                true
            }
            "controlCloseConnection" -> {
                control.closeConnection(string(args, 0) ?: return false)
                true
            }
            "controlFlushDNS" -> {
                control.flushDNS()
                true
            }
            "controlStartURLTest" -> {
                control.startURLTestForGroup(string(args, 0) ?: return false)
                true
            }
            "controlReloadConfiguration" -> {
                control.reloadConfiguration()
                true
            }
            "controlSetOutboundMode" -> {
                control.setOutboundMode(string(args, 0) ?: return false)
                true
            }
            "controlSetHTTPCaptureEnabled" -> {
                control.setHTTPCaptureEnabled(booleanArgument(args, 0) ?: return false)
                true
            }
            "controlSetRewriteEnabled" -> {
                control.setRewriteEnabled(booleanArgument(args, 0) ?: return false)
                true
            }
            "scriptImportSource" -> {
                // A missing path answers null, which the bootstrap's $scriptImport returns without
                // evaluating anything.
                loadImportSource(execution, string(args, 0) ?: return null)
            }
            "utilsGeoIP" -> string(args, 0)?.let { KLSJSUtils.geoipForIP(it) }
            "utilsIPASN" -> string(args, 0)?.let { KLSJSUtils.ipasnForIP(it) }
            "utilsIPASO" -> string(args, 0)?.let { KLSJSUtils.ipasoForIP(it) }
            "utilsUngzip" -> ungzipForBridge(element(args, 0))
            "networkInfo" -> string(args, 0)?.let { networkMemberJSON(it) }
            "environmentInfo" -> string(args, 0)?.let { KLSJSEnvironment.memberJSON(it) }
            "httpAPI" -> handleHTTPAPICall(args)
            else -> null
        }
    }

    /**
     * A new KLSJSNetworkInfo per read, so each member reflects the moment it is asked; an unknown
     * member gives null.
     */
    private fun networkMemberJSON(member: String): String? {
        val info = KLSJSNetworkInfo()
        val value: Any? = when (member) {
            "dns" -> info.dns
            "wifi" -> info.wifi
            "v4" -> info.v4
            "v6" -> info.v6
            "primaryRouter" -> info.primaryRouter
            "cellularData" -> info.cellularData
            else -> return null
        }
        return KLSJSJSON.gson.toJson(value)
    }

    /**
     * Bounds-checked, so a missing argument is null rather than an exception.
     */
    private fun element(args: JsonArray, index: Int): JsonElement? {
        if (index < 0 || index >= args.size()) return null
        return args[index]
    }

    /**
     * Accepts any primitive; Gson's asString turns the number 5 into "5". Objects, arrays and JSON
     * null give null.
     */
    private fun string(args: JsonArray, index: Int): String? {
        val element = element(args, index) ?: return null
        return if (element.isJsonNull || !element.isJsonPrimitive) {
            null
        } else {
            element.asString
        }
    }

    /**
     * Only a real JSON boolean counts; the string "true" gives null, which is why the bootstrap
     * wraps these arguments in Boolean().
     */
    private fun booleanArgument(args: JsonArray, index: Int): Boolean? {
        val element = element(args, index) ?: return null
        return if (element.isJsonNull || !element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) {
            null
        } else {
            element.asBoolean
        }
    }

    /**
     * Only a real JSON number counts; numeric text gives null.
     */
    private fun number(args: JsonArray, index: Int): Number? {
        val element = element(args, index) ?: return null
        return if (element.isJsonNull || !element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            null
        } else {
            element.asNumber
        }
    }

    /**
     * A present, non-null key wins, and a key that is an object or array gives null rather than
     * the script entry. A missing or null key falls back to the script path, and with no script
     * path the call is logged and gives null.
     */
    private fun persistentStoreEntry(
        execution: Execution?,
        args: JsonArray,
        index: Int,
        operation: String
    ): PersistentStoreEntry? {
        val keyElement = element(args, index)
        if (keyElement != null && !keyElement.isJsonNull) {
            return string(args, index)?.let { PersistentStoreEntry.Key(it) }
        }
        val scriptPath = execution?.script?.scriptPath?.takeIf { it.isNotEmpty() }
        if (scriptPath == null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "\$persistentStore $operation has no key and no script path" },
                    KLLogLevel.Warning
                )
            }
            return null
        }
        return PersistentStoreEntry.Script(scriptPath)
    }

    /**
     * Only JSON objects convert; anything else, or a Gson failure, gives null.
     */
    private fun jsonElementToMap(element: JsonElement?): Map<String, Any?>? {
        if (element == null || !element.isJsonObject) return null
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        return runCatching { KLSJSJSON.gson.fromJson<Map<String, Any?>>(element, type) }.getOrNull()
    }

    /**
     * Accepts three shapes and answers in the same one: base64 text gives base64 text, a bytes
     * marker object gives a marker, an array of byte values gives an array. A non-primitive entry
     * or a value outside 0..255 fails the whole call; a failed decode or ungzip gives null.
     */
    private fun ungzipForBridge(element: JsonElement?): Any? {
        if (element == null || element.isJsonNull) return null
        val input: ByteArray? = when {
            element.isJsonPrimitive && element.asJsonPrimitive.isString ->
                runCatching { Base64.getDecoder().decode(element.asString) }.getOrNull()
            element.isJsonObject -> KLSJSBytes.bytesFromWire(jsonElementToMap(element))
            element.isJsonArray -> {
                val bytes = mutableListOf<Byte>()
                for (raw in element.asJsonArray) {
                    if (!raw.isJsonPrimitive) {
                        return null
                    }
                    val value = raw.asInt
                    if (value !in 0..255) return null
                    bytes.add(value.toByte())
                }
                bytes.toByteArray()
            }
            else -> null
        }
        val decoded = input?.let { KLSJSUtils.ungzipData(it) } ?: return null
        return when {
            element.isJsonObject -> KLSJSBytes.wireValue(decoded)
            element.isJsonPrimitive && element.asJsonPrimitive.isString ->
                Base64.getEncoder().encodeToString(decoded)
            else -> decoded.map { it.toInt() and 0xff }
        }
    }

    /**
     * Serves the script's $httpAPI in process. The method defaults to GET, the path is required,
     * and the run route is refused with 409. substringBefore("?") compares the path without its
     * query, so /api/scripts/run?x=1 is refused too.
     */
    private fun handleHTTPAPICall(args: JsonArray): Any {
        val method = string(args, 0).orEmpty().ifEmpty { "GET" }
        val path = string(args, 1).orEmpty()
        if (path.isEmpty()) {
            return httpAPIAnswer(
                400,
                httpAPIError("bad_request", "usage: \$httpAPI(method, path, body, callback)")
            )
        }
        if (path.substringBefore("?") == "/api/scripts/run") {
            return httpAPIAnswer(
                409,
                httpAPIError(
                    "would_reenter",
                    "\$httpAPI cannot run a script: that route needs the engine this script is holding"
                )
            )
        }
        val bodyElement = element(args, 2)
        // No body gives an empty array, text is sent as UTF-8, and any other JSON value is sent as
        // its JSON text.
        val body = if (bodyElement == null || bodyElement.isJsonNull) {
            ByteArray(0)
        } else if (bodyElement.isJsonPrimitive && bodyElement.asJsonPrimitive.isString) {
            bodyElement.asString.toByteArray(Charsets.UTF_8)
        } else {
            KLSJSJSON.gson.toJson(bodyElement).toByteArray(Charsets.UTF_8)
        }
        val response = KLControllerServer.handleInProcessAPI(method, path, body)
        return httpAPIAnswer(response.statusCode, response.body)
    }

    /**
     * The shape the bootstrap passes to the $httpAPI callback; a null body becomes an empty
     * object.
     */
    private fun httpAPIAnswer(statusCode: Int, body: Any?): Map<String, Any?> {
        return mapOf("statusCode" to statusCode, "body" to (body ?: emptyMap<String, Any?>()))
    }

    private fun httpAPIError(code: String, message: String): Map<String, Any?> {
        return mapOf(
            "ok" to false,
            "error" to mapOf(
                "code" to code,
                "message" to message
            )
        )
    }

    /**
     * One self-calling function evaluated once per context by createPooledContext. Every native
     * call goes through __klneNativeCall as {method, args}, matching handleNativeCall's branches.
     * Timer and HTTP callbacks share one map keyed timer:N and http:N; these keys reach
     * scheduleTimer and the HTTP client, and __klneFireTimer and __klneDeliverHTTP look them up.
     * setTimeout turns milliseconds into seconds. Bytes cross as a one-key {__klneBytes: base64}
     * object and are a Uint8Array inside the script. $klne and $control are the same control
     * object.
     */
    private fun bridgeBootstrapSource(): String = """(function() {
    const D = String.fromCharCode(36);
    const callbacks = Object.create(null);
    let sequence = 0;
    function nextId(prefix) {
        sequence += 1;
        return prefix + ':' + String(sequence);
    }
    function nativeCall(method, args) {
        return globalThis.__klneNativeCall({method: method, args: args || []});
    }
    function stringifyArgs(args) {
        return Array.prototype.map.call(args, function(value) {
            try { return typeof value === 'string' ? value : JSON.stringify(value); }
            catch (_) { return String(value); }
        }).join(' ');
    }

    // Bytes. ObjC hands a script NSData (bodyBytes, rawBody, binary
    // httpClient data) and takes it back (the done body, utils.ungzip).
    // Everything here crosses as JSON, so bytes travel as a
    // {__klneBytes: base64} marker and are a Uint8Array on this side.
    const BYTES = '__klneBytes';
    const B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
    const B64_VALUES = new Int16Array(128).fill(-1);
    for (let i = 0; i < B64.length; i++) B64_VALUES[B64.charCodeAt(i)] = i;
    function bytesFromBase64(text) {
        const source = String(text);
        const values = [];
        for (let i = 0; i < source.length; i++) {
            const code = source.charCodeAt(i);
            const value = code < 128 ? B64_VALUES[code] : -1;
            if (value >= 0) values.push(value);
        }
        const out = new Uint8Array(Math.floor(values.length * 3 / 4));
        let buffer = 0;
        let bits = 0;
        let index = 0;
        for (let i = 0; i < values.length; i++) {
            buffer = ((buffer << 6) | values[i]) & 0xffff;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                if (index < out.length) out[index++] = (buffer >> bits) & 0xff;
            }
        }
        return index === out.length ? out : out.subarray(0, index);
    }
    function base64FromBytes(bytes) {
        const parts = [];
        let i = 0;
        for (; i + 2 < bytes.length; i += 3) {
            const n = (bytes[i] << 16) | (bytes[i + 1] << 8) | bytes[i + 2];
            parts.push(B64[(n >> 18) & 63] + B64[(n >> 12) & 63] + B64[(n >> 6) & 63] + B64[n & 63]);
        }
        const rest = bytes.length - i;
        if (rest === 1) {
            const n = bytes[i] << 16;
            parts.push(B64[(n >> 18) & 63] + B64[(n >> 12) & 63] + '==');
        } else if (rest === 2) {
            const n = (bytes[i] << 16) | (bytes[i + 1] << 8);
            parts.push(B64[(n >> 18) & 63] + B64[(n >> 12) & 63] + B64[(n >> 6) & 63] + '=');
        }
        return parts.join('');
    }
    function isBytes(value) {
        return value instanceof ArrayBuffer || ArrayBuffer.isView(value);
    }
    function toWireBytes(value) {
        let bytes;
        if (value instanceof Uint8Array) bytes = value;
        else if (value instanceof ArrayBuffer) bytes = new Uint8Array(value);
        else bytes = new Uint8Array(value.buffer, value.byteOffset, value.byteLength);
        const marker = {};
        marker[BYTES] = base64FromBytes(bytes);
        return marker;
    }
    function fromWire(value) {
        if (value !== null && typeof value === 'object' && !Array.isArray(value)) {
            const keys = Object.keys(value);
            if (keys.length === 1 && keys[0] === BYTES && typeof value[BYTES] === 'string') {
                return bytesFromBase64(value[BYTES]);
            }
        }
        return value;
    }
    // Header names are looked up whatever their case: a message's names
    // are spelled one way (`Content-Type`, `Etag`), and a script that
    // asks for `content-type` or `ETag` used to get undefined. The
    // names a script sees when it goes through them, and the ones it
    // hands back, stay as they are; one it writes under another case
    // lands on the name the header already has.
    function caseInsensitiveHeaders(target) {
        if (target === null || typeof target !== 'object' || Array.isArray(target)) return target;
        function actual(key) {
            if (typeof key !== 'string' || Object.prototype.hasOwnProperty.call(target, key)) return key;
            const lower = key.toLowerCase();
            const keys = Object.keys(target);
            for (let i = 0; i < keys.length; i++) {
                if (keys[i].toLowerCase() === lower) return keys[i];
            }
            return key;
        }
        return new Proxy(target, {
            get: function(t, key, receiver) { return Reflect.get(t, actual(key), receiver); },
            has: function(t, key) { return Reflect.has(t, actual(key)); },
            set: function(t, key, value) { return Reflect.set(t, actual(key), value); },
            deleteProperty: function(t, key) { return Reflect.deleteProperty(t, actual(key)); },
            getOwnPropertyDescriptor: function(t, key) { return Reflect.getOwnPropertyDescriptor(t, actual(key)); },
        });
    }
    globalThis.__klneHydrateBytes = function() {
        const request = globalThis[D + 'request'];
        if (request !== null && typeof request === 'object') {
            request.bodyBytes = fromWire(request.bodyBytes);
            request.headers = caseInsensitiveHeaders(request.headers);
        }
        const response = globalThis[D + 'response'];
        if (response !== null && typeof response === 'object') {
            const bytes = fromWire(response.bodyBytes);
            response.bodyBytes = bytes;
            response.rawBody = bytes;
            response.headers = caseInsensitiveHeaders(response.headers);
        }
        return true;
    };
    function isPlainObject(value) {
        return value !== null && typeof value === 'object' && !Array.isArray(value) && !isBytes(value);
    }
    function doneValueToWire(value) {
        if (!isPlainObject(value)) return value;
        const copy = Object.assign({}, value);
        if (isBytes(copy.body)) copy.body = toWireBytes(copy.body);
        if (isPlainObject(copy.response)) {
            const response = Object.assign({}, copy.response);
            if (isBytes(response.body)) response.body = toWireBytes(response.body);
            copy.response = response;
        }
        return copy;
    }

    globalThis.console = {
        log: function() { return nativeCall('console', ['log', stringifyArgs(arguments)]); },
        warn: function() { return nativeCall('console', ['warn', stringifyArgs(arguments)]); },
        error: function() { return nativeCall('console', ['error', stringifyArgs(arguments)]); }
    };

    globalThis[D + 'done'] = function(value) { return nativeCall('done', [doneValueToWire(value)]); };

    // The network and environment globals answer when read, as ObjC's JSExport
    // getters do: each member asks the engine at that moment.
    function liveInfo(method, members) {
        const target = {};
        members.forEach(function(member) {
            Object.defineProperty(target, member, {
                enumerable: true,
                configurable: true,
                get: function() {
                    const text = nativeCall(method, [member]);
                    return typeof text === 'string' ? JSON.parse(text) : null;
                }
            });
        });
        return target;
    }
    globalThis[D + 'network'] = liveInfo('networkInfo', ['dns', 'wifi', 'v4', 'v6', 'primaryRouter', 'cellularData']);
    globalThis[D + 'environment'] = liveInfo('environmentInfo', ['system', 'appVersion', 'surgeVersion', 'language', 'deviceModel']);
    globalThis.setTimeout = function(fn, delay) {
        // A delay that is not a number ('abc', an object) is no delay,
        // as everywhere else setTimeout exists; it used to be refused
        // and the function never ran. Infinity is still refused.
        // ObjC 173f8d5a.
        let seconds = Number(delay || 0) / 1000;
        if (Number.isNaN(seconds)) seconds = 0;
        if (typeof fn !== 'function' || !Number.isFinite(seconds)) return undefined;
        const id = nextId('timer');
        callbacks[id] = fn;
        if (!nativeCall('setTimeout', [id, seconds])) {
            delete callbacks[id];
            return undefined;
        }
        // ObjC's setTimeout answers a number; the internal key keeps
        // its prefix so the timer and HTTP callbacks share one map.
        return Number(id.substring(id.indexOf(':') + 1));
    };
    globalThis.clearTimeout = function(id) {
        if (id == null) return false;
        const text = String(id);
        const key = callbacks[text] !== undefined ? text : ('timer:' + text);
        delete callbacks[key];
        return nativeCall('clearTimeout', [key]);
    };
    globalThis.__klneFireTimer = function(id) {
        const callback = callbacks[id];
        delete callbacks[id];
        if (typeof callback === 'function') return callback();
        return undefined;
    };

    // A key left out, undefined or null reaches the running script's own
    // entry (Surge: scripts with the same script-path share it). Data
    // null deletes the entry; undefined -- or a value JSON has no
    // text for, which would cross as null -- writes nothing.
    globalThis[D + 'persistentStore'] = {
        write: function(data, key) {
            if (data === undefined || typeof data === 'function' || typeof data === 'symbol') return false;
            return nativeCall('persistentWrite', [data, key]);
        },
        read: function(key) { return nativeCall('persistentRead', [key]); },
        readForKey: function(key) { return nativeCall('persistentRead', [key]); },
        remove: function(key) { return nativeCall('persistentRemove', [key]); },
        removeForKey: function(key) { return nativeCall('persistentRemove', [key]); }
    };
    globalThis[D + 'notification'] = {
        post: function(title, subtitle, body, options) {
            return nativeCall('notificationPost', [title, subtitle, body, options]);
        }
    };
    globalThis[D + 'utils'] = {
        geoip: function(ip) { return nativeCall('utilsGeoIP', [ip]); },
        ipasn: function(ip) { return nativeCall('utilsIPASN', [ip]); },
        // Surge ${'$'}utils.ipaso: the ASN's organisation name.
        ipaso: function(ip) { return nativeCall('utilsIPASO', [ip]); },
        ungzip: function(data) {
            return fromWire(nativeCall('utilsUngzip', [isBytes(data) ? toWireBytes(data) : data]));
        }
    };
    globalThis[D + 'scriptImport'] = function(path) {
        const source = nativeCall('scriptImportSource', [path]);
        if (typeof source !== 'string') return null;
        return (0, eval)(source);
    };

    // ${'$'}httpAPI(method, path, body, callback) - Surge's way for a script
    // to reach its own engine's HTTP API. The argument shape is Surge's:
    // one positional argument is the path, two or more are method, path
    // and an optional body, and a trailing function is the callback,
    // called with {statusCode, body}. Mirrors KLSJSEngine.m:717-807.
    globalThis[D + 'httpAPI'] = function() {
        const args = Array.prototype.slice.call(arguments);
        let callback = null;
        const positional = [];
        for (let i = 0; i < args.length; i++) {
            const value = args[i];
            // A JS function has typeof 'function'; an object exposing a
            // `call` property is the other shape Surge's scripts pass.
            const callable = typeof value === 'function' ||
                (value !== null && typeof value === 'object' && typeof value.call === 'function');
            if (callable && !callback) {
                callback = value;
                continue;
            }
            positional.push(value);
        }
        let method = 'GET';
        let path = null;
        let body = null;
        if (positional.length === 1) {
            path = String(positional[0]);
        } else if (positional.length >= 2) {
            method = String(positional[0]);
            path = String(positional[1]);
            if (positional.length >= 3 && positional[2] !== null && positional[2] !== undefined) {
                body = positional[2];
            }
        }
        const result = nativeCall('httpAPI', [method, path, body]);
        if (callback) callback.call(null, result);
        return result;
    };

    const control = {
        getPolicyGroups: function() { return nativeCall('controlGetPolicyGroups'); },
        selectGroupDetails: function() { return nativeCall('controlSelectGroupDetails'); },
        selectPolicy: function(group, policy) { return nativeCall('controlSelectPolicy', [group, policy]); },
        getActiveConnections: function() { return nativeCall('controlGetActiveConnections'); },
        closeConnection: function(id) { return nativeCall('controlCloseConnection', [id]); },
        flushDNS: function() { return nativeCall('controlFlushDNS'); },
        // `startURLTest` is the name ObjC exports it under
        // (KLSJSControl.h:31-32) and the manual uses.
        startURLTest: function(group) { return nativeCall('controlStartURLTest', [group]); },
        startURLTestForGroup: function(group) { return nativeCall('controlStartURLTest', [group]); },
        reloadConfiguration: function() { return nativeCall('controlReloadConfiguration'); },
        setOutboundMode: function(mode) { return nativeCall('controlSetOutboundMode', [mode]); },
        setHTTPCaptureEnabled: function(enabled) {
            return nativeCall('controlSetHTTPCaptureEnabled', [Boolean(enabled)]);
        },
        setRewriteEnabled: function(enabled) {
            return nativeCall('controlSetRewriteEnabled', [Boolean(enabled)]);
        }
    };
    globalThis[D + 'klne'] = control;
    globalThis[D + 'control'] = control;
    // Surge's own control object, for the calls whose semantics are
    // identical. A script calling one of these used to throw a
    // TypeError and stop there, though the kernel could do all of them.
    globalThis[D + 'surge'] = {
        setSelectGroupPolicy: function(group, policy) { return control.selectPolicy(group, policy); },
        selectGroupDetails: function() { return control.selectGroupDetails(); },
        setOutboundMode: function(mode) { return control.setOutboundMode(mode); },
        setHTTPCaptureEnabled: function(enabled) { return control.setHTTPCaptureEnabled(enabled); },
        setRewriteEnabled: function(enabled) { return control.setRewriteEnabled(enabled); },
        retestGroup: function(group) { return control.startURLTestForGroup(group); }
    };

    function normalizeHTTPArguments(arg1, arg2, arg3) {
        let url = null;
        let options = {};
        let callback = null;
        if (typeof arg1 === 'string') {
            url = arg1;
            if (typeof arg3 === 'function') {
                options = arg2 && typeof arg2 === 'object' ? arg2 : {};
                callback = arg3;
            } else if (typeof arg2 === 'function') {
                callback = arg2;
            } else if (arg2 && typeof arg2 === 'object') {
                options = arg2;
            }
        } else if (arg1 && typeof arg1 === 'object') {
            url = arg1.url;
            options = arg1;
            if (typeof arg2 === 'function') callback = arg2;
        }
        return {url: url, options: options, callback: callback};
    }
    function httpRequest(method, arg1, arg2, arg3) {
        const normalized = normalizeHTTPArguments(arg1, arg2, arg3);
        if (typeof normalized.url !== 'string' || typeof normalized.callback !== 'function') return undefined;
        const id = nextId('http');
        callbacks[id] = normalized.callback;
        let options = normalized.options;
        if (isPlainObject(options) && isBytes(options.body)) {
            options = Object.assign({}, options);
            options.body = toWireBytes(options.body);
        }
        if (!nativeCall('httpRequest', [id, method, normalized.url, options])) {
            delete callbacks[id];
        }
        // ObjC's httpClient answers undefined; the callback is found
        // by the internal id when the request settles.
        return undefined;
    }
    globalThis.__klneDeliverHTTP = function(id, error, response, data) {
        const callback = callbacks[id];
        delete callbacks[id];
        // A response's headers are looked up whatever the case of the
        // name, as a message's are: `headers['content-type']` found
        // nothing when the server said `Content-Type`.
        if (response !== null && typeof response === 'object') {
            response.headers = caseInsensitiveHeaders(response.headers);
        }
        if (typeof callback === 'function') return callback(error, response, fromWire(data));
        return undefined;
    };
    globalThis[D + 'httpClient'] = {
        get: function(a, b, c) { return httpRequest('GET', a, b, c); },
        post: function(a, b, c) { return httpRequest('POST', a, b, c); },
        put: function(a, b, c) { return httpRequest('PUT', a, b, c); },
        del: function(a, b, c) { return httpRequest('DELETE', a, b, c); },
        // Surge's spelling; `del` is the older one here. The same request.
        'delete': function(a, b, c) { return httpRequest('DELETE', a, b, c); },
        head: function(a, b, c) { return httpRequest('HEAD', a, b, c); },
        options: function(a, b, c) { return httpRequest('OPTIONS', a, b, c); },
        patch: function(a, b, c) { return httpRequest('PATCH', a, b, c); }
    };
})();"""

    /**
     * The catch expression becomes the eval's completion value, so a thrown error yields the
     * prefix plus its message; without an exception the script's own last value comes back.
     */
    private fun wrappedForExceptionDetection(source: String): String {
        return """
        try {
        $source
        } catch (e) {
            "$JS_EXCEPTION_PREFIX" + (e && e.message ? e.message : String(e));
        }
    """.trimIndent()
    }

    /**
     * Prefills the pool on first use, then pops the most recently added context, or builds a new
     * one when the pool is empty; null if QuickJS is missing or creation fails.
     */
    internal fun acquireContext(): PooledContext? {
        if (!quickJSAvailable) return null
        ensureContextPoolInitialized()
        synchronized(contextPoolLock) {
            if (contextPool.isNotEmpty()) {
                return contextPool.removeAt(contextPool.lastIndex)
            }
        }
        return runCatching { createPooledContext() }.getOrNull()
    }

    /**
     * Contexts are not reused: release detaches the run, clears any interrupt, destroys the
     * context and then tops the pool up, so each run and each diagnostic call begins from fresh
     * bootstrap globals.
     */
    internal fun releaseContext(pooled: PooledContext) {
        pooled.activeExecution.set(null)
        KLQuickJSNative.clearInterrupt(pooled.runtime)
        destroyPooledContext(pooled)
        replenishContextPool()
    }

    /**
     * Checks size under the lock, builds outside it, then rechecks; if another thread filled the
     * pool meanwhile, the extra context is destroyed.
     */
    private fun replenishContextPool() {
        val shouldCreate = synchronized(contextPoolLock) {
            contextPool.size < CONTEXT_POOL_SIZE
        }
        if (!shouldCreate || !quickJSAvailable) return
        val replacement = runCatching { createPooledContext() }.getOrNull() ?: return
        val inserted = synchronized(contextPoolLock) {
            if (contextPool.size < CONTEXT_POOL_SIZE) {
                contextPool.add(replacement)
                true
            } else {
                false
            }
        }
        if (!inserted) destroyPooledContext(replacement)
    }

    /**
     * Marking first stops requestInterrupt from calling into the runtime before the native objects
     * are freed.
     */
    private fun destroyPooledContext(pooled: PooledContext) {
        pooled.markDestroyed()
        KLQuickJSNative.destroyContext(pooled.context)
        KLQuickJSNative.destroyRuntime(pooled.runtime)
    }

    /**
     * Builds up to CONTEXT_POOL_SIZE contexts; failures are skipped, so the pool may start short
     * and acquireContext builds on demand.
     */
    private fun ensureContextPoolInitialized() {
        if (!contextPoolInitialized.compareAndSet(false, true)) return
        repeat(CONTEXT_POOL_SIZE) {
            val context = runCatching { createPooledContext() }.getOrNull()
            if (context != null) {
                synchronized(contextPoolLock) { contextPool.add(context) }
            }
        }
    }

    fun loadScriptSource(script: KLSJSScript): String? {
        return loadScriptSourceFromPath(script.scriptPath)
    }

    /**
     * Blocks the caller for up to DEFAULT_SOURCE_LOAD_TIMEOUT_SECONDS; a blank path gives null.
     */
    fun loadScriptSourceFromPath(path: String): String? {
        if (path.isBlank()) return null
        return loadScriptSourceDirectly(path, System.nanoTime() + secondsToNanos(DEFAULT_SOURCE_LOAD_TIMEOUT_SECONDS))
    }

    /**
     * http and https paths are downloaded, anything else is read as a local file; a deadline
     * already passed gives null.
     */
    private fun loadScriptSourceDirectly(scriptPath: String, deadlineNanos: Long): String? {
        if (scriptPath.isBlank() || System.nanoTime() >= deadlineNanos) return null
        return when {
            scriptPath.startsWith("http://") || scriptPath.startsWith("https://") -> fetchFromURL(scriptPath, deadlineNanos)
            else -> readLocalSource(scriptPath, deadlineNanos)
        }
    }

    /**
     * The completion runs on a load thread, or on the caller's thread with null when the load
     * queue is full.
     */
    internal fun loadScriptSourceAsync(script: KLSJSScript, completion: (String?) -> Unit) {
        val deadlineNanos = System.nanoTime() + secondsToNanos(DEFAULT_SOURCE_LOAD_TIMEOUT_SECONDS)
        try {
            sourceLoadExecutor.execute {
                completion(loadScriptSourceDirectly(script.scriptPath, deadlineNanos))
            }
        } catch (_: RejectedExecutionException) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Source load queue is full, ${script.name} not loaded" },
                    KLLogLevel.Warning
                )
            }
            completion(null)
        }
    }

    /**
     * Entry point. Unless QuickJS is present and the material checks pass, control falls through
     * to the Passthrough completion at the end. Otherwise the run is admitted, finishing is tied
     * to the bridge's completion hook, and the source load is queued; the completion is always
     * called exactly once, directly on refusal or through finishExecution.
     */
    fun executeScript(script: KLSJSScript, bridge: KLSJSBridge, completion: (KLSJSDoneAction, Map<String, Any?>?) -> Unit) {
        if (quickJSAvailable) {
            // Integrity check: the script only runs when the verified material matches.
            val identitySeed = java.lang.Long.rotateLeft(System.identityHashCode(this).toLong(), 13)
            val identityKey = identitySeed xor 0x9E3779B97F4A7C15uL.toLong()
            val factorySeed = StringHelper.rotatedThreadId(29)
            val factoryKey = factorySeed xor 0x243F6A8885A308D3L
            val fixedSeed = java.lang.Long.rotateLeft(1263290949L, 43)
            val fixedKey = fixedSeed xor 0xC90FDAA4C60DE2B6uL.toLong()
            val material = KLVerifyState.material(identityKey, factoryKey, fixedKey)
            // Fewer than four values, or any failed comparison, skips execution.
            if (material.size >= 4) {
                val first = material[0] xor (java.lang.Long.rotateLeft(identitySeed xor 0xBA081331FAE974C6uL.toLong(), 7) xor
                    0xC90FDAA4C60DE2B6uL.toLong())
                val second = material[1] xor (java.lang.Long.rotateLeft(factorySeed xor 0xED30B02C43AEEA65uL.toLong(), 23) xor
                    0x9E3779B97F4A7C15uL.toLong())
                val third = material[2] xor (java.lang.Long.rotateLeft(fixedSeed xor 0x5738A31DB9479EA3L, 41) xor
                    0x243F6A8885A308D3L)
                val combined = first xor second
                if ((combined xor 0x9E3779B97F4A7C15uL.toLong()) != 0L) {
                    val expectedThird = java.lang.Long.rotateLeft(combined xor 0xBA081331FAE974C6uL.toLong(), 17) xor
                        0xC90FDAA4C60DE2B6uL.toLong()
                    val mixed = java.lang.Long.rotateLeft(first xor identityKey, 5) xor
                        java.lang.Long.rotateLeft(second xor factoryKey, 19) xor
                        java.lang.Long.rotateLeft(third xor fixedKey, 37)
                    if (expectedThird == third && (material[3] xor mixed) != 0L) {
                        val timeout = script.timeout
                        // The timeout is clamped: non-finite or non-positive gives 0 and values
                        // above 30 give 30. With 0 the deadline equals the start, so
                        // loadScriptSourceDirectly returns null at once and loadSourceForExecution
                        // ends the run as Timeout.
                        val timeoutSeconds = (if (!timeout.isFinite() || timeout <= 0.0) {
                            0.0
                        } else if (timeout > MAXIMUM_EXECUTION_TIMEOUT_SECONDS) {
                            MAXIMUM_EXECUTION_TIMEOUT_SECONDS
                        } else {
                            timeout
                        })
                        val startNanos = System.nanoTime()
                        val execution = claimExecution(
                            script = script,
                            bridge = bridge,
                            completion = completion,
                            startNanos = startNanos,
                            deadlineNanos = startNanos + secondsToNanos(timeoutSeconds)
                        ) ?: run {
                            // Refused admission has no Execution to finish, so the completion is
                            // called here with the bridge's forced Passthrough.
                            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller(
                                    { "Too many scripts running, ${script.name} passed through" },
                                    KLLogLevel.Warning
                                )
                            }
                            bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
                            completion(bridge.doneAction, bridge.doneResult)
                            return
                        }
                        // Whatever makes the bridge done, from $done or from a forced action here,
                        // reaches finishExecution through this hook.
                        bridge.notifyOnCompletion { scheduleFinish(execution) }
                        try {
                            sourceLoadExecutor.execute {
                                loadSourceForExecution(execution)
                            }
                        } catch (_: RejectedExecutionException) {
                            // A full load queue forces Passthrough; the hook above then finishes
                            // the run and releases its admission.
                            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller(
                                    { "Source load queue is full, ${script.name} passed through" },
                                    KLLogLevel.Warning
                                )
                            }
                            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller(
                                    { "Script source for ${script.name} was not loaded" },
                                    KLLogLevel.Warning
                                )
                            }
                            bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
                        }
                        return
                    }
                }
            }
        }
        // Reached without QuickJS or when the checks fail; the bridge is left untouched and the
        // result is null.
        completion(KLSJSDoneAction.Passthrough, null)
    }

    /**
     * Runs on a load thread. A run already invalid or done is left for its existing finish path. A
     * null source becomes Timeout if the deadline passed and Passthrough otherwise; a source that
     * cannot be stored becomes Passthrough; a stored source moves on to the JS thread.
     */
    private fun loadSourceForExecution(execution: Execution) {
        if (!isExecutionValid(execution) || execution.bridge.doneCalled) return
        val source = loadScriptSourceDirectly(execution.script.scriptPath, execution.deadlineNanos)
        if (source == null) {
            val action = if (System.nanoTime() >= execution.deadlineNanos) {
                KLSJSDoneAction.Timeout
            } else {
                KLSJSDoneAction.Passthrough
            }
            if (action == KLSJSDoneAction.Passthrough) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Unable to load script ${execution.script.name}" },
                        KLLogLevel.Warning
                    )
                }
                if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Script path: ${execution.script.scriptPath}" },
                        KLLogLevel.Developer
                    )
                }
            }
            execution.bridge.forceDoneWithAction(action)
            return
        }
        if (!storeSource(execution, source)) {
            execution.bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return
        }
        dispatchOnJSQueue { beginExecution(execution) }
    }

    /**
     * Bumps the generation under the lock so no admitted run stays valid, then invalidates them
     * outside it, since that interrupts runtimes and calls into bridges. Each run still finishes
     * and releases admission through its own path. Pooled contexts are taken now and destroyed and
     * refilled on the JS thread.
     */
    fun clearAll() {
        val invalidated = synchronized(admissionLock) {
            executionGeneration += 1L
            activeExecutions.toList()
        }
        invalidated.forEach(::invalidateExecution)
        val polledContexts = synchronized(contextPoolLock) {
            val contexts = contextPool.toList()
            contextPool.clear()
            contexts
        }
        dispatchOnJSQueue {
            polledContexts.forEach(::destroyPooledContext)
            repeat(CONTEXT_POOL_SIZE) { replenishContextPool() }
        }
    }

    /**
     * A consistent copy of the admission counters, all read under admissionLock.
     */
    internal fun executionAdmissionSnapshot(): Map<String, Long> {
        synchronized(admissionLock) {
            return mapOf(
                "generation" to executionGeneration,
                "outstandingExecutions" to outstandingExecutionCount.toLong(),
                "outstandingSourceBytes" to outstandingExecutionSourceBytes.toLong(),
                "activeTimers" to globalTimerCount.toLong()
            )
        }
    }

    /**
     * The queue's remaining capacity plus its size is its bound, so this is threads plus queue
     * bound, whatever is queued.
     */
    internal fun outstandingSourceLoadCapacityForTesting(): Int {
        return MAXIMUM_CONCURRENT_SOURCE_LOADS +
            sourceLoadExecutor.queue.remainingCapacity() +
            sourceLoadExecutor.queue.size
    }

    /**
     * Cancelled tasks are already gone from the queue because of removeOnCancelPolicy.
     */
    internal fun queuedTimersForTesting(): Int = timerScheduler.queue.size

    /**
     * Evaluates raw source on the JS thread in a fresh pooled context with no run attached, under
     * both a native deadline and a scheduled interrupt after DIAGNOSTIC_TIMEOUT_MILLIS. finally
     * cancels the interrupt, clears it and destroys the context; any failure answers null.
     */
    fun evaluateForDiagnostics(source: String): String? {
        if (!quickJSAvailable) return null
        return try {
            syncOnJSQueue {
                val pooled = acquireContext() ?: return@syncOnJSQueue null
                val timeoutTask = timerScheduler.schedule(
                    Runnable { pooled.requestInterrupt() },
                    DIAGNOSTIC_TIMEOUT_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                try {
                    KLQuickJSNative.setDeadline(pooled.runtime, DIAGNOSTIC_TIMEOUT_MILLIS)
                    val raw = KLQuickJSNative.eval(pooled.context, source)
                    raw?.let(::diagnosticStringValue)
                } finally {
                    timeoutTask.cancel(false)
                    KLQuickJSNative.clearInterrupt(pooled.runtime)
                    releaseContext(pooled)
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reads from a fresh context with no run attached, so it sees only what the bootstrap set,
     * never a running script's globals.
     */
    fun globalForDiagnostics(name: String): String? {
        if (!quickJSAvailable) return null
        return try {
            syncOnJSQueue {
                val pooled = acquireContext() ?: return@syncOnJSQueue null
                try {
                    KLQuickJSNative.getGlobal(pooled.context, name)
                } finally {
                    releaseContext(pooled)
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Unquotes a JSON string result: "\"hi\"" gives hi; anything else, or a parse failure, comes
     * back as it was.
     */
    private fun diagnosticStringValue(raw: String): String {
        if (raw.length < 2 || raw.first() != '"' || raw.last() != '"') return raw
        return runCatching { KLSJSJSON.gson.fromJson(raw, String::class.java) }.getOrElse { raw }
    }

    /**
     * Only http and https URLs are fetched, within the time left and capped at
     * MAXIMUM_SCRIPT_SOURCE_BYTES. The latch wait uses the same timeout, and compareAndSet keeps
     * only the first answer. A timeout, a passed deadline or an empty body gives null; a reported
     * error is logged.
     */
    private fun fetchFromURL(urlString: String, deadlineNanos: Long): String? {
        val timeoutMillis = nanosToMillis(deadlineNanos - System.nanoTime())
        if (timeoutMillis <= 0) return null
        val url = runCatching { URL(urlString) }.getOrNull() ?: return null
        if (!url.protocol.equals("http", ignoreCase = true) &&
            !url.protocol.equals("https", ignoreCase = true)
        ) {
            return null
        }
        val completed = CountDownLatch(1)
        val completion = AtomicReference<Pair<String?, Throwable?>?>(null)
        KLUtils.downloadContent(urlString, MAXIMUM_SCRIPT_SOURCE_BYTES.toLong(), timeoutMillis) { body, error ->
            completion.compareAndSet(null, body to error)
            completed.countDown()
        }
        val finished = runCatching {
            completed.await(timeoutMillis, TimeUnit.MILLISECONDS)
        }.getOrDefault(false)
        if (!finished || System.nanoTime() >= deadlineNanos) return null
        val (body, error) = completion.get() ?: return null
        if (error != null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Failed to download script from $urlString: ${error.message}" },
                    KLLogLevel.Warning
                )
            }
        }
        return body?.takeIf(String::isNotEmpty)
    }

    /**
     * Only a regular file is read, capped at MAXIMUM_SCRIPT_SOURCE_BYTES and decoded as UTF-8. The
     * deadline is checked again after reading; any failure, including the size limit, gives null.
     */
    private fun readLocalSource(path: String, deadlineNanos: Long): String? {
        val file = File(path)
        if (!file.isFile || System.nanoTime() >= deadlineNanos) return null
        return runCatching {
            FileInputStream(file).use { input ->
                val bytes = readLimited(input, MAXIMUM_SCRIPT_SOURCE_BYTES)
                if (System.nanoTime() >= deadlineNanos) return null
                bytes.toString(Charsets.UTF_8)
            }
        }.getOrNull()
    }

    /**
     * Throws as soon as the next chunk would pass maximum; comparing total with maximum - count
     * avoids overflowing total + count. With maximum 10 and total 8, a 2-byte read reaches exactly
     * 10 and is kept, and a 3-byte read throws.
     */
    private fun readLimited(input: InputStream, maximum: Int): ByteArray {
        val output = ByteArrayOutputStream(minOf(DEFAULT_BUFFER_SIZE, maximum))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            if (count == 0) continue
            if (total > maximum - count) throw IOException("JavaScript source exceeds limit")
            output.write(buffer, 0, count)
            total += count
        }
        return output.toByteArray()
    }

    /**
     * Reduces the result to the script's message: "\"__KLNEKIT_JS_EXCEPTION__:boom\"" gives boom,
     * and a result with no marker stays whole, so "Error: x" gives x. The script name logs at
     * Warning, the message only at Developer level.
     */
    private fun logScriptException(execution: Execution, result: String) {
        val message = result
            .substringAfter(JS_EXCEPTION_PREFIX, result)
            .removeSuffix("\"")
            .removePrefix("Error: ")
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "Script ${execution.script.name} threw an exception" },
                KLLogLevel.Warning
            )
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "Script ${execution.script.name} exception: $message" },
                KLLogLevel.Developer
            )
        }
    }

    /**
     * Shared limits and the one JS thread. The per-script source limit and the outstanding load
     * limit are read from KLPlatformGate on every access; the other caps are fixed at class load,
     * with smaller values on Android.
     */
    companion object {
        const val CONTEXT_POOL_SIZE = 3
        /**
         * Load deadline for synchronous loads and for loadScriptSourceAsync.
         */
        private const val DEFAULT_SOURCE_LOAD_TIMEOUT_SECONDS = 10.0
        const val MAXIMUM_CONCURRENT_SOURCE_LOADS = 4
        val MAXIMUM_SCRIPT_SOURCE_BYTES: Int
            get() = KLPlatformGate.maximumScriptSourceBytes()
        /**
         * Upper clamp for script.timeout in executeScript.
         */
        private const val MAXIMUM_EXECUTION_TIMEOUT_SECONDS = 30.0
        /**
         * Largest JSON result nativeCallback writes back, also bounded by the native buffer's
         * capacity.
         */
        private const val MAXIMUM_NATIVE_RESULT_BYTES = 1024 * 1024
        /**
         * Delay used for a timer whose requested delay rounds to zero or less.
         */
        private const val MINIMUM_TIMER_DELAY_MILLIS = 100L
        const val MAXIMUM_TIMERS_PER_EXECUTION = 128
        const val MEMORY_HARD_LIMIT_MB = 512L
        val MAXIMUM_OUTSTANDING_EXECUTIONS = if (isAndroidRuntime()) 16 else 64
        val MAXIMUM_OUTSTANDING_EXECUTION_SOURCE_BYTES = if (isAndroidRuntime()) 4194304 else 8388608
        val MAXIMUM_GLOBAL_TIMERS = if (isAndroidRuntime()) 128 else 512
        val MAXIMUM_OUTSTANDING_SOURCE_LOADS: Int
            get() = KLPlatformGate.maximumOutstandingScriptSourceLoads()
        private const val DIAGNOSTIC_TIMEOUT_MILLIS = 5_000L
        /**
         * Marker the exception wrapper prepends to a caught error's message.
         */
        private const val JS_EXCEPTION_PREFIX = "__KLNEKIT_JS_EXCEPTION__:"

        /**
         * Treats the process as Android when the runtime name contains "android" or the VM name
         * contains "dalvik" or "art", after lowercasing.
         */
        private fun isAndroidRuntime(): Boolean {
            val runtime =
                System.getProperty("java.runtime.name").orEmpty().lowercase()
            val vm =
                System.getProperty("java.vm.name").orEmpty().lowercase()
            return runtime.contains("android") ||
                vm.contains("dalvik") ||
                vm.contains("art")
        }

        /**
         * Set by the thread factory to the engine thread, so syncOnJSQueue and isOnJSQueue can
         * tell when a caller is already on it.
         */
        private val jsThread = AtomicReference<Thread>()

        /**
         * A single thread, so all JavaScript, finishing and idle checks from every engine instance
         * run one at a time.
         */
        private val jsExecutor = Executors.newSingleThreadExecutor(
            ThreadFactory { runnable ->
                val thread = Thread(runnable, "KL.JS.Engine").apply { isDaemon = true }
                jsThread.set(thread)
                thread
            }
        )

        internal val jsDispatcher: ExecutorCoroutineDispatcher = jsExecutor.asCoroutineDispatcher()

        /**
         * SupervisorJob keeps one failed block from cancelling the scope and every later dispatch.
         */
        val jsQueue: CoroutineScope = CoroutineScope(jsDispatcher + SupervisorJob())

        /**
         * Process-wide engine instance.
         */
        val shared = KLSJSEngine()

        /**
         * True on the engine thread; code there can call into JavaScript directly instead of
         * dispatching.
         */
        fun isOnJSQueue(): Boolean = java.lang.Thread.currentThread() === jsThread.get()
    }
}
