/*
 * Keeps a timed watch over Kwik stream outputs that still hold unsent or retransmittable data, and
 * calls wakeSender when that data has no send request queued or stops changing. watch adds or
 * re-arms an entry keyed by stream id and makes sure one look is scheduled on the shared executor.
 * Each look copies the entries, reads each output's private state through Internals, and updates
 * that entry's backoff and timers. It then drops settled or long-still entries and schedules the
 * next look at the smallest entry delay. Guard and entry state is changed only under the instance
 * monitor, while reflection reads and calls into Kwik and wakeSender run outside it.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.OutputStream
import java.lang.reflect.Field
import java.util.HashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import tech.kwik.core.QuicStream
import tech.kwik.core.stream.FlowControlUpdateListener
import tech.kwik.core.stream.RetransmitBuffer
import tech.kwik.core.stream.SendBuffer
import threading.newThread

/**
 * Watches Kwik stream outputs that still hold unsent data and calls [wakeSender] when that data
 * has no send request queued or stops moving.
 *
 * It reads private fields of Kwik's stream output by reflection; every field is probed up front
 * and the guard turns itself off if the library does not match.
 */
internal class KLKwikStreamOutputGuard(
    private val wakeSender: () -> Unit,
) {
    class Watched(
        val stream: QuicStream,
        val output: OutputStream,
    ) {
        /**
         * Interval before this output's next look. It doubles while pending data stays unchanged
         * and is capped at LONGEST_LOOK_MS, for example 100, 200, 400, 800, 1600, 3200, then 5000.
         */
        var delayMs: Long = FIRST_LOOK_MS
        /**
         * Time added up across looks that found nothing pending; any pending look resets it, and
         * the entry is dropped once it reaches SETTLED_MS.
         */
        var settledMs: Long = 0L
        /**
         * Time pending data has kept the same offset/buffered signature; the entry is dropped once
         * it reaches LONGEST_STILL_MS.
         */
        var stillMs: Long = 0L
        /**
         * Signature from the previous look, compared with the current one to detect movement.
         */
        var seen: String = ""
    }

    /**
     * Snapshot of one output taken by Internals.read.
     */
    internal class OutputState(
        val pending: Boolean,
        val requests: Int,
        val offset: Long,
        val buffered: Int,
    )

    private val watched = HashMap<Int, Watched>()
    private var look: ScheduledFuture<*>? = null
    /**
     * Delay of the look now scheduled, so watch can bring forward a look that has backed off.
     */
    private var lookDelayMs: Long = 0L
    private var closed = false

    fun watch(
        stream: QuicStream,
    ) {
        // Does nothing when the reflected fields could not be found.
        if (!Internals.available) return
        val output = runCatching {
            stream.outputStream
        }.getOrNull() ?: return

        synchronized(this) {
            if (closed) return
            val id = stream.streamId
            val existing = watched[id]
            // Identity check: a new output object for the same id replaces the entry, while the
            // same output only has its timers reset and keeps its last signature.
            if (existing == null || existing.output !== output) {
                watched[id] = Watched(stream, output)
            } else {
                existing.delayMs = FIRST_LOOK_MS
                existing.settledMs = 0L
                existing.stillMs = 0L
            }
            // Reschedules when no look is pending or the pending one has backed off beyond
            // FIRST_LOOK_MS, so a re-armed entry is looked at within 100 ms.
            if (look == null || lookDelayMs > FIRST_LOOK_MS) {
                scheduleLocked()
            }
        }
    }

    fun forget(
        streamId: Long,
    ) {
        synchronized(this) {
            // Keys are Int stream ids, so the Long id is narrowed to match watch.
            watched.remove(streamId.toInt())
        }
    }

    internal fun isWatching(): Boolean =
        synchronized(this) {
            watched.isNotEmpty()
        }

    fun close() {
        synchronized(this) {
            closed = true
            watched.clear()
            // Does not interrupt a look already running; that look sees closed and clears look
            // instead of rescheduling.
            look?.cancel(false)
            look = null
        }
    }

    private fun lookAtAll(
        delayMs: Long,
    ) {
        // Copied under the lock so reads, streamNotBlocked and wakeSender run without holding the
        // monitor.
        val streams = synchronized(this) {
            watched.values.toList()
        }
        streams.forEach { entry ->
            lookAt(
                entry = entry,
                delayMs = delayMs,
            )
        }
        synchronized(this) {
            // Outputs that have drained for a while or stopped moving for too long are dropped.
            watched.values.removeAll { it.settledMs >= SETTLED_MS || it.stillMs >= LONGEST_STILL_MS }
            if (!closed && watched.isNotEmpty()) {
                scheduleLocked()
            } else {
                look = null
            }
        }
    }

    private fun lookAt(
        entry: Watched,
        delayMs: Long,
    ) {
        // A failed read, or an output of another class, marks the entry settled so it is dropped
        // at the end of this look.
        val state = runCatching {
            Internals.read(entry.output)
        }.getOrNull() ?: run {
            synchronized(this) {
                entry.settledMs = SETTLED_MS
            }
            return
        }
        // Data is waiting but no send request is queued for it.
        val jitterRetry = state.pending && state.requests <= 0
        val sameForALook: Boolean

        synchronized(this) {
            // For example offset 4096 with 512 bytes buffered gives "4096/512"; the same string on
            // the next look means no progress.
            val now = "${state.offset}/${state.buffered}"
            sameForALook = now == entry.seen

            if (!state.pending) {
                // With 100 ms looks, thirty drained looks in a row reach SETTLED_MS.
                entry.settledMs += delayMs
                entry.delayMs = FIRST_LOOK_MS
            } else {
                entry.settledMs = 0L
                entry.stillMs = if (now == entry.seen) {
                    entry.stillMs + delayMs
                } else {
                    0L
                }
                entry.delayMs = if (now == entry.seen) {
                    min(entry.delayMs * 2L, LONGEST_LOOK_MS)
                } else {
                    FIRST_LOOK_MS
                }
            }
            entry.seen = now
        }
        // Internals.available requires the output class to implement FlowControlUpdateListener, so
        // this cast succeeds for any output that was read.
        if (jitterRetry) {
            (entry.output as? FlowControlUpdateListener)?.let { output ->
                val streamId = entry.stream.streamId
                output.streamNotBlocked(streamId)
            }
        }
        // Wakes the sender when nothing is queued, or when pending data did not move since the
        // last look.
        if (jitterRetry || (state.pending && sameForALook)) {
            runCatching {
                wakeSender()
            }
        }
    }

    /**
     * Must run under the monitor with at least one entry, because minOf throws on an empty
     * collection; both callers ensure this.
     */
    private fun scheduleLocked() {
        // Only one look is kept scheduled at a time.
        look?.cancel(false)
        val delay: Long = watched.values.minOf({ it.delayMs })
        lookDelayMs = delay
        look = scheduler.schedule(
            Runnable {
                runCatching {
                    lookAtAll(
                        delayMs = delay,
                    )
                }
            },
            delay,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Probes Kwik's private fields once, when this object is initialised.
     */
    internal object Internals {
        /**
         * Makes sure the mismatch warning is logged only once.
         */
        private val missing = AtomicBoolean(false)

        // Kwik's stream output class is package-private, so it is found by name.
        private val outputClass: Class<*>? = runCatching {
            Class
                .forName("tech.kwik.core.stream.StreamOutputStreamImpl")
        }.getOrNull()

        private val sendBuffer: Field?

        private val retransmitBuffer: Field?

        private val requests: Field?

        private val offset: Field?

        val available: Boolean

        init {
            sendBuffer = field(
                name = "sendBuffer",
                type = SendBuffer::class.java,
            )
            retransmitBuffer = field(
                name = "retransmitBuffer",
                type = RetransmitBuffer::class.java,
            )
            requests = field(
                name = "sendRequestsQueued",
                type = AtomicInteger::class.java,
            )
            offset = field(
                name = "currentOffset",
                type = Long::class.javaPrimitiveType!!,
            )
            // Every field must be present with the exact type before any read is attempted.
            available =
                outputClass != null &&
                    FlowControlUpdateListener::class.java.isAssignableFrom(outputClass) &&
                    sendBuffer != null &&
                    retransmitBuffer != null &&
                    requests != null &&
                    offset != null

            if (!available && missing.compareAndSet(false, true)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "QUIC output guard off: Kwik's stream output is not what this build reads" },
                        level,
                    )
                }
            }
        }

        /**
         * Returns null when the class or field is missing or the declared type is not exactly the
         * given one; the return inside apply exits field itself.
         */
        private fun field(
            name: String,
            type: Class<*>,
        ): Field? =
            runCatching {
                outputClass?.getDeclaredField(name)?.apply {
                    if (this.type != type) return null
                    isAccessible = true
                }
            }.getOrNull()

        fun read(
            output: OutputStream,
        ): OutputState? {
            if (!available || outputClass?.isInstance(output) != true) return null
            // These non-null assertions hold because available was checked above.
            val send = sendBuffer!!.get(output) as SendBuffer
            val retransmit = retransmitBuffer!!.get(output) as RetransmitBuffer
            return OutputState(
                pending = !send.isEmpty || retransmit.hasDataToRetransmit(),
                requests = (requests!!.get(output) as AtomicInteger).get(),
                offset = offset!!.getLong(output),
                buffered = send.availableBytes,
            )
        }

        internal fun requestsForTesting(
            output: OutputStream,
        ): AtomicInteger =
            requests!!.get(output) as AtomicInteger
    }

    private companion object {
        const val FIRST_LOOK_MS = 100L
        const val LONGEST_LOOK_MS = 5_000L
        const val SETTLED_MS = 3_000L
        const val LONGEST_STILL_MS = 120_000L

        /**
         * One worker thread is shared by all guards.
         */
        val scheduler = ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { runnable ->
                newThread(runnable, "KLKwikQUICSocket.OutputGuard", true)
            },
        ).apply {
            // Cancelled looks leave the queue at once instead of waiting for their delay.
            removeOnCancelPolicy = true
            setKeepAliveTime(10L, TimeUnit.SECONDS)
            // The idle thread exits after 10 seconds and is recreated on the next schedule.
            allowCoreThreadTimeOut(true)
        }
    }
}
