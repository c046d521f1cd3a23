/*
 * Runs one daemon thread that owns a selector and a map from channels to coroutines suspended
 * until a readiness operation occurs. Callers never select themselves: await, close and
 * cancellation handlers queue closures through submit, which wakes the selector so the loop runs
 * them before selecting again. For each selected key the loop resumes the continuations whose
 * operation bit is ready and narrows the key's interest to the bits still awaited. A thrown
 * exception rebuilds the selector, a long failure streak sheds every channel, and an Error makes
 * the service terminal so later waits fail at once.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.IOException
import java.nio.channels.CancelledKeyException
import java.nio.channels.ClosedChannelException
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Process-wide TCP readiness service.
 *
 * Channels wait for selector operations on one shared selected-key loop, and
 * waiters resume only when the selector reports readiness.
 */
object KLTCPSelector {
    /**
     * Holds at most one continuation per operation bit for a channel; key is replaced on rebuild,
     * and the OR of the map's keys is the key's interest set.
     */
    class Waiters(var key: SelectionKey) {
        val operations = mutableMapOf<Int, CancellableContinuation<Unit>>()
    }

    /**
     * A streak longer than this closes and fails every registered channel; the streak resets after
     * a clean pass or after shedding.
     */
    private const val MAX_FAILED_PASSES = 8
    /**
     * Minimum seconds between repeats of one warning message, passed to the log manager's per-key
     * throttle.
     */
    private const val WARNING_INTERVAL_SECONDS = 5.0
    /**
     * Pause after Selector.open fails, so a persistent failure does not spin the loop.
     */
    private const val REOPEN_RETRY_MILLIS = 100L

    @Volatile
    private var selector: Selector = Selector.open()
    /**
     * Closures that must run on the loop; at most 1024 are drained per pass so selection still
     * happens under a steady stream of commands.
     */
    private val commands = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * Guards enqueueing together with stopped, so a command is either queued before giveUp drains
     * the queue or run inline afterwards, never left behind.
     */
    private val commandLock = Any()
    /**
     * Changed only by the loop and by closures passed through submit.
     */
    private val waiters = mutableMapOf<SelectableChannel, Waiters>()
    @Volatile
    private var failure: Throwable? = null
    private var stopped = false
    @Volatile
    internal var readinessFaultForTesting: ((SelectableChannel) -> Unit)? = null

    /**
     * Started on first access to the object; as a daemon it does not keep the JVM alive.
     */
    private val thread = Thread({ runLoop() }, "KLNEKit.TCP.Selector").apply {
        isDaemon = true
        start()
    }

    private fun runLoop() {
        var consecutiveFailures = 0
        while (true) {
            try {
                // Commands run before selecting so new registrations and interest changes apply in
                // this pass.
                for (slot in 0 until 1024) {
                    val command = commands.poll() ?: break
                    try {
                        command.invoke()
                    } catch (commandFailure: Exception) {
                        warn("TCP selector command failed", commandFailure)
                    }
                }
                // Blocks only when nothing is pending; otherwise selectNow keeps queued commands
                // or unprocessed keys from waiting behind a sleep.
                if (commands.isEmpty() && selector.selectedKeys().isEmpty()) {
                    selector.select()
                } else {
                    selector.selectNow()
                }

                val iterator = selector.selectedKeys().iterator()
                while (iterator.hasNext()) {
                    val selectionKey = iterator.next()
                    // Removing the key before handling it means a failure below does not leave it
                    // to be handled again next pass.
                    iterator.remove()
                    val channel = selectionKey.channel()
                    // Keys of channels without a waiters entry, such as ones already failed, are
                    // skipped.
                    val channelWaiters = waiters[channel] ?: continue
                    try {
                        readinessFaultForTesting?.invoke(channel)
                        val readyOperations = selectionKey.readyOps()
                        // Example: waiters on read (1) and write (4) with readyOps 1 give ready =
                        // {1}, leaving interest 4 so the write waiter stays armed.
                        val ready = channelWaiters.operations.filterKeys { operation ->
                            (operation and readyOperations) != 0
                        }
                        val operations = channelWaiters.operations.keys.filter { it !in ready }
                            .fold(0) { acc, operation -> acc or operation }
                        // Selection is level-triggered, so satisfied bits are dropped from
                        // interest to stop the selector reporting them again with no waiter.
                        selectionKey.interestOps(operations)
                        ready.keys.forEach { channelWaiters.operations.remove(it) }
                        ready.values.forEach { it.resume(Unit) }
                    } catch (_: CancelledKeyException) {
                        failChannel(channel, ClosedChannelException())
                    } catch (failure: Exception) {
                        warn("TCP selector failed a channel", failure)
                        failChannel(channel, failure)
                    }
                }
                consecutiveFailures = 0
            } catch (failure: Exception) {
                // Any exception from draining, selecting or iterating counts as a failed pass and
                // leads to a fresh selector.
                consecutiveFailures += 1
                if (consecutiveFailures > MAX_FAILED_PASSES) {
                    warn(
                        "TCP selector shed its channels after $consecutiveFailures failed passes",
                        failure,
                    )
                    failEveryChannel(failure)
                    consecutiveFailures = 0
                }
                rebuildSelector(failure)
            } catch (error: Error) {
                // Logged without the per-key throttle; runCatching keeps a logging failure from
                // skipping giveUp.
                runCatching {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "TCP selector thread stopped: ${KLLogManager.errorSummary(error, 160)}; channel-backed TCP and UDP sockets fail until the process restarts"
                        }, level)
                    }
                }
                giveUp(error)
                return
            }
        }
    }

    /**
     * Removes the entry, cancels its key, then copies and clears the operations before resuming
     * each waiter with failure.
     */
    private fun failChannel(channel: SelectableChannel, failure: Throwable) {
        val channelWaiters = waiters.remove(channel)
        channelWaiters?.key?.cancel()
        channelWaiters?.operations
            ?.values
            ?.toList()
            ?.also { channelWaiters.operations.clear() }
            ?.forEach { it.resumeWithException(failure) }
    }

    private fun failEveryChannel(failure: Throwable) {
        // Iterates a copy because failChannel removes entries, and closes each channel before
        // failing its waiters.
        waiters.keys.toList().forEach {
            runCatching { it.close() }
            failChannel(it, failure)
        }
    }

    private fun rebuildSelector(failure: Throwable) {
        val replacement = try {
            Selector.open()
        } catch (replacementFailure: IOException) {
            warn("TCP selector could not be reopened", replacementFailure)
            failEveryChannel(replacementFailure)
            Thread.sleep(REOPEN_RETRY_MILLIS)
            return
        }
        // Swapping under commandLock means a concurrent submit wakes whichever selector is current
        // at that moment.
        val discarded = synchronized(commandLock) {
            selector.also { selector = replacement }
        }
        runCatching { discarded.close() }
        // Each channel is registered again with the union of its pending operations; one that
        // cannot be registered has its waiters failed.
        waiters.entries.toList().forEach { (channel, channelWaiters) ->
            try {
                channelWaiters.key = channel.register(
                    replacement,
                    channelWaiters.operations.keys.fold(0) { operations, operation ->
                        operations or operation
                    },
                )
            } catch (channelFailure: Exception) {
                failChannel(channel, channelFailure)
            }
        }
        warn("TCP selector rebuilt with ${waiters.size} channel(s)", failure)
    }

    /** Registers with the current selector, rebuilding it once if it was closed. */
    private fun register(channel: SelectableChannel): SelectionKey =
        try {
            // Registered with no interest; updateInterest sets the real bits once the waiter is
            // stored.
            channel.register(selector, 0)
        } catch (failure: ClosedSelectorException) {
            rebuildSelector(failure)
            channel.register(selector, 0)
        }

    /** Marks the selector terminal so every current and future waiter resumes. */
    private fun giveUp(terminalFailure: Throwable) {
        failure = terminalFailure
        failEveryChannel(terminalFailure)
        while (true) {
            // Polling and setting stopped share the lock, so once the queue is seen empty no later
            // submit can enqueue; each drained command runs once and its exceptions are ignored.
            val command = synchronized(commandLock) { commands.poll() ?: run { stopped = true; null } } ?: break
            runCatching { command.invoke() }
        }
    }

    private fun submit(command: () -> Unit) {
        val runInline = synchronized(commandLock) {
            // While running, the command is queued and the selector woken so a blocking select
            // returns to drain it.
            if (stopped) true else { commands += command; selector.wakeup(); false }
        }
        if (runInline) command.invoke()
    }

    private fun updateInterest(channelWaiters: Waiters) {
        // Interest becomes the OR of every awaited bit, e.g. read (1) and write (4) give 5.
        channelWaiters.key.interestOps(channelWaiters.operations.keys.fold(0, Int::or))
    }

    private fun warn(message: String, failure: Throwable) {
        if (KLLogManager.shouldLogWarningForKey("tcp-selector:$message", WARNING_INTERVAL_SECONDS)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "$message: ${KLLogManager.errorSummary(failure, 160)}"
                }, level)
            }
        }
    }

    /** Waits until [channel] reports [operation]. Cancellation removes the waiter. */
    suspend fun await(channel: SelectableChannel, operation: Int) {
        // Fails fast after the service has stopped, without suspending.
        failure?.let { throw it }
        suspendCancellableCoroutine<Unit> { continuation ->
            submit {
                // A coroutine cancelled before this ran is skipped; its cancellation handler then
                // finds nothing to remove.
                if (!continuation.isActive) return@submit
                try {
                    failure?.let { throw it }
                    if (!channel.isOpen) throw ClosedChannelException()
                    val channelWaiters = waiters.getOrPut(channel) { Waiters(register(channel)) }
                    // Only one waiter per operation per channel; a second is resumed with
                    // IllegalStateException.
                    check(channelWaiters.operations[operation] == null) {
                        "Concurrent socket wait for operation $operation"
                    }
                    channelWaiters.operations[operation] = continuation
                    updateInterest(channelWaiters)
                } catch (failure: Throwable) {
                    // The identity check removes only this continuation, so a rejected duplicate
                    // does not evict the waiter already stored.
                    waiters[channel]?.let { channelWaiters ->
                        if (channelWaiters.operations[operation] === continuation) {
                            channelWaiters.operations.remove(operation)
                        }
                    }
                    continuation.resumeWithException(failure)
                }
            }
            // Cancellation may arrive on any thread, so removal is queued to the loop; the
            // identity check leaves a newer waiter for the same operation in place.
            continuation.invokeOnCancellation {
                submit {
                    waiters[channel]?.let { channelWaiters ->
                        if (channelWaiters.operations[operation] === continuation) {
                            channelWaiters.operations.remove(operation)
                            runCatching { updateInterest(channelWaiters) }
                        }
                    }
                }
            }
        }
    }

    /** Closes [channel] and fails any coroutine waiting for it. */
    fun close(channel: SelectableChannel, wait: Boolean = false) {
        // No acknowledgement is awaited on the selector thread itself, where blocking in get would
        // stop the loop that must run the command.
        val acknowledgement = if (wait && Thread.currentThread() != thread) CompletableFuture<Unit>() else null
        // The channel closes at once on the caller's thread; the queued command then fails its
        // waiters.
        runCatching { channel.close() }
        submit {
            failChannel(channel, ClosedChannelException())
            if (acknowledgement != null) {
                try {
                    // selectNow flushes the cancelled key, so the channel is deregistered by the
                    // time the future completes.
                    selector.selectNow()
                    acknowledgement.complete(Unit)
                } catch (selectFailure: Throwable) {
                    acknowledgement.completeExceptionally(selectFailure)
                }
            }
        }
        // Blocks at most two seconds; a timeout or failed select surfaces as an exception from
        // get.
        acknowledgement?.get(2, TimeUnit.SECONDS)
    }

    /** Test-only hook that closes the selector from its own thread. */
    internal fun closeSelectorForTesting() {
        // The next select then throws ClosedSelectorException, which the loop handles by
        // rebuilding.
        submit { selector.close() }
    }

    internal fun runOnSelectorThreadForTesting(command: () -> Unit) {
        submit(command)
    }
}
