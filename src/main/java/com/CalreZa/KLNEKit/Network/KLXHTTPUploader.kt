/*
 * Buffers outgoing upload bytes and releases them as numbered POST payloads through packetSender,
 * or hands them straight to streamWriter in streaming mode. enqueue fills the buffer and asks
 * scheduleFlushLocked for at most one pending flush; that flush, run later by the scheduler, cuts
 * one chunk, counts it in flight and schedules the next. acknowledgePacket frees an in-flight slot
 * and reschedules, so sending stalls at maxBufferedPosts until acknowledgements arrive. The buffer
 * and counters are guarded by the lock passed in.
 */
package com.CalreZa.KLNEKit.Network

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class KLXHTTPUploader(
    private val config: KLXHTTPConfig,
    private val streaming: Boolean,
    private val sharedLock: Any,
    private val scheduler: (Long, () -> Unit) -> ScheduledFlush = defaultScheduler
) {
    interface ScheduledFlush {
        fun cancel()
    }

    companion object {
        // Upper bound for buffered upload bytes: 8 MB on Android, 32 MB elsewhere.
        val MAXIMUM_PENDING_BYTES: Int = if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024

        /**
         * One daemon thread is shared by every uploader that uses the default scheduler, so their
         * flushes run one at a time.
         */
        private val flushExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.XHTTP.UploaderFlush").apply { isDaemon = true }
        }

        private val defaultScheduler: (Long, () -> Unit) -> ScheduledFlush = { delayMs, action ->
            val future = flushExecutor.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
            object : ScheduledFlush {
                override fun cancel() {
                    // Passing false lets a flush that is already running finish; only one that has
                    // not started yet is dropped.
                    future.cancel(false)
                }
            }
        }

        // Detects Android from the runtime and VM system properties,
        // without depending on android.os.Build.
        internal fun isAndroidRuntime(): Boolean {
            val runtimeName = (System.getProperty("java.runtime.name") ?: "").lowercase()
            val vmName = (System.getProperty("java.vm.name") ?: "").lowercase()
            return runtimeName.contains("android") || vmName.contains("dalvik") || vmName.contains("art")
        }
    }

    private val lock = sharedLock
    private val pending = ByteArrayOutputStream()
    private var pendingFlushTask: ScheduledFlush? = null
    private var flushScheduled = false
    private var lastPostTimeMs = 0L

    var nextSequence: Long = 0
        private set
    private var _inFlightCount = 0
    val inFlightCount: Int get() = _inFlightCount
    var packetSender: ((ByteArray, Long) -> Unit)? = null
    var streamWriter: ((ByteArray) -> Unit)? = null
    // Called under the lock at the end of flush(), after a POST has been sent.
    var onDrain: (() -> Unit)? = null
    @Volatile
    private var stopped = false

    fun enqueue(bytes: ByteArray?): Boolean {
        // Null input, empty input and a stopped uploader all return true without buffering
        // anything; streaming mode returns true even when no streamWriter is set.
        if (stopped || bytes == null || bytes.size == 0) return true
        return if (streaming) {
            streamWriter?.invoke(bytes)
            true
        } else {
            synchronized(lock) {
                // The pending buffer is capped; data that does not fit is rejected.
                if (bytes.size > (MAXIMUM_PENDING_BYTES - minOf(pending.size(), MAXIMUM_PENDING_BYTES))) return false
                pending.write(bytes)
                scheduleFlushLocked()
                true
            }
        }
    }

    fun drainImmediately() {
        // Sends all pending bytes at once, ignoring maxBufferedPosts and minPostsInterval;
        // each POST is still capped at maxEachPostBytes. Does nothing in streaming mode.
        synchronized(lock) {
            if (stopped || streaming) return
            while (pending.size() > 0) {
                val length = minOf(pending.size(), config.maxEachPostBytes)
                val payload = pending.toByteArray().copyOfRange(0, length)
                consumePending(length)
                // Draining shares nextSequence and the in-flight count with flush but leaves
                // lastPostTimeMs and onDrain untouched.
                val sequence = nextSequence++
                _inFlightCount++
                packetSender?.invoke(payload, sequence)
            }
        }
    }

    fun acknowledgePacket() {
        synchronized(lock) {
            // The guard keeps an extra acknowledgement from driving the count below zero.
            if (_inFlightCount > 0) _inFlightCount--
            scheduleFlushLocked()
        }
    }

    fun stop() {
        synchronized(lock) {
            stopped = true
            pendingFlushTask?.cancel()
            pendingFlushTask = null
            pending.reset()
            flushScheduled = false
        }
    }

    val pendingBytes: Int get() = pending.size()

    private fun scheduleFlushLocked() {
        if (stopped || flushScheduled || pending.size() == 0) return
        if (_inFlightCount >= config.maxBufferedPosts) return

        // There is no wait for the first post or when the interval is off. Otherwise the delay is
        // the rest of the interval: a last post at 1,000 ms, an interval of 50 and a current time
        // of 1,020 give 30 ms.
        val delay = if (lastPostTimeMs <= 0 || config.minPostsIntervalMs <= 0) 0L else {
            val elapsed = System.currentTimeMillis() - lastPostTimeMs
            maxOf(0L, config.minPostsIntervalMs.toLong() - elapsed)
        }
        // Set before scheduling, so further enqueues and acknowledgements do not queue a second
        // flush.
        flushScheduled = true
        pendingFlushTask = scheduler(delay) { flush() }
    }

    private fun flush() {
        synchronized(lock) {
            flushScheduled = false
            pendingFlushTask = null
            if (stopped || pending.size() == 0) return
            // Rechecked here because state may have changed between scheduling and running.
            if (_inFlightCount >= config.maxBufferedPosts) return

            val length = minOf(pending.size(), config.maxEachPostBytes)
            val payload = pending.toByteArray().copyOfRange(0, length)
            consumePending(length)
            val sequence = nextSequence++
            _inFlightCount++
            lastPostTimeMs = System.currentTimeMillis()
            packetSender?.invoke(payload, sequence)
            // Chains the next chunk, delayed by the interval just started, if bytes remain and the
            // in-flight limit allows it.
            scheduleFlushLocked()
            onDrain?.invoke()
        }
    }

    private fun consumePending(length: Int) {
        // Rebuilds the buffer from the unsent tail: with 10 pending bytes and a length of 4, bytes
        // 4 to 9 are kept.
        val remaining = pending.toByteArray().copyOfRange(length, pending.size())
        pending.reset()
        pending.write(remaining)
    }
}
