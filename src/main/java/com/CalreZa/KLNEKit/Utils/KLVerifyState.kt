/*
 * Holds licence state as an atomically swapped snapshot of three key words plus noise, with an
 * optional expiry lease. accept() hashes the licence inputs into an identity, derives words that
 * satisfy the relation getMark() tests, and arms a single-thread timer whose ticks close the gate
 * once the wall-clock or monotonic deadline passes. material() turns whichever words are current
 * into key material, so a closed or lapsed state yields different output rather than an error.
 * Every replacement takes a new generation number, which lets stale timer ticks and expiry
 * attempts see that they are out of date and do nothing.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRunManager
import threading.newThread
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object KLVerifyState {
    /**
     * Called after a tick or recheck() closes the gate on expiry; it can be replaced, and its
     * failures are logged instead of thrown.
     */
    @Volatile
    internal var licenseStateChanged: () -> Unit = { KLRunManager.licenseStateDidChange() }

    /**
     * Leases and snapshots capture the function current when they are made, so a replacement only
     * reaches them through setMonotonicClock().
     */
    @Volatile
    internal var monotonicClock: () -> Long = { System.nanoTime() }

    @Volatile
    internal var wallClock: () -> Long = { System.currentTimeMillis() }

    private const val MAGIC_A = -0x61c8864680b583ebL
    private const val MAGIC_B = 0x243f6a8885a308d3L
    private const val MAGIC_C = -0x36f0255b39f21d4aL
    private const val MAGIC_D = 0x452821e638d01377L
    /**
     * Clamp for the remaining lease time, which keeps its nanosecond conversion well inside Long
     * range.
     */
    private const val MAX_LEASE_MILLIS = 1576800000000L
    /**
     * Longest single timer delay; a longer lease is reached through repeated re-arming ticks.
     */
    private const val MAX_TICK_MILLIS = 60000L

    /**
     * Ties a deadline to the identity that created it, so accepting the same inputs again cannot
     * extend it.
     */
    class Lease(
        val identity: ByteArray,
        val deadlineNanos: Long,
        val clock: () -> Long
    ) {
        fun left(): Long {
            return this.deadlineNanos - this.clock()
        }
    }

    /**
     * Immutable; expiresAtMillis of 0 means no expiry, and changes are made as copies swapped into
     * the AtomicReference.
     */
    class Snapshot(
        val generation: Long,
        val a: Long,
        val b: Long,
        val c: Long,
        val noise: Int,
        val expiresAtMillis: Long,
        val deadlineNanos: Long,
        val clock: () -> Long
    ) {
        /**
         * The caller computes the deadline on the new clock; generation is kept so pending ticks
         * still match.
         */
        fun onClock(newClock: () -> Long, deadlineNanos: Long): Snapshot {
            return Snapshot(
                this.generation,
                this.a,
                this.b,
                this.c,
                this.noise,
                this.expiresAtMillis,
                deadlineNanos,
                newClock
            )
        }

        fun withNoise(noise: Int): Snapshot {
            return Snapshot(
                this.generation,
                this.a,
                this.b,
                this.c,
                noise,
                this.expiresAtMillis,
                this.deadlineNanos,
                this.clock
            )
        }
    }

    private val random = SecureRandom()
    /**
     * Per-process salt hashed into every identity, so identities only compare equal within one
     * run.
     */
    private val salt = ByteArray(32).also { this.random.nextBytes(it) }
    private val hostToken = this.random.nextLong().takeIf { it != 0L } ?: MAGIC_A

    /**
     * Shared counter; each new snapshot takes a fresh value, which is what stale ticks and
     * expire() compare against.
     */
    private val generations = AtomicLong()

    private val state = AtomicReference(
        Snapshot(
            generations.incrementAndGet(),
            random.nextLong(),
            random.nextLong(),
            random.nextLong(),
            0,
            0L,
            0L,
            monotonicClock
        )
    )

    private val lease = AtomicReference<Lease?>()
    /**
     * timer and pendingTick are only touched inside arm() under this lock.
     */
    private val timerLock = Any()
    private var timer: ScheduledExecutorService? = null
    private var pendingTick: ScheduledFuture<*>? = null

    /**
     * Fixed words used by material() while the host switch is open, in place of the snapshot's
     * words.
     */
    private val hostA = this.random.nextLong()
    private val hostB = hostA xor this.hostToken xor MAGIC_A
    private val hostC = java.lang.Long.rotateLeft(MAGIC_B xor this.hostToken, 17) xor MAGIC_C
    private val hostNoise = ((this.hostToken ushr 32) xor this.hostToken).toInt().takeIf { it != 0 } ?: 3955223

    internal fun accept(
        infoData: ByteArray,
        signData: ByteArray,
        type: KLVerifyDeviceType,
        leaseSeconds: Double,
        extra: String?,
        force: Boolean = false
    ): Boolean {
        val identity = identity(infoData, signData, type, leaseSeconds, extra)
        // Big-endian value of the first eight digest bytes; zero is replaced so the source check
        // in getMark() holds.
        val firstLong = firstLong(identity).takeIf { it != 0L } ?: MAGIC_A
        val nonce = this.random.nextLong()
        // The clock is read once so the deadline, lease and snapshot all refer to the same
        // function even if setMonotonicClock() runs meanwhile.
        val older = monotonicClock
        // leaseSeconds acts as an absolute epoch time, since it becomes expiresAtMillis and is
        // compared with wallClock(). Example: 12.5 gives 12500 ms; any nonzero value below 0.001,
        // including negatives, becomes 1.
        val leaseMillis = if (leaseSeconds == 0.0) 0L else Math.max(
            1L,
            (1000.0 * leaseSeconds).toLong()
        )

        val deadline: Long
        if (leaseMillis == 0L) {
            deadline = 0L
        } else {
            // An expiry already in the past clamps to 0, so the deadline is now and the first tick
            // expires it.
            val wall = (leaseMillis - wallClock()).coerceIn(0L, this.MAX_LEASE_MILLIS)
            val ttlNanos = TimeUnit.MILLISECONDS.toNanos(wall)
            val current = this.lease.get()
            // True when forced, when there is no lease, or when the identity differs; only then
            // does the deadline restart from the full remaining time.
            val kept = force || current == null || !current.identity.contentEquals(identity)
            if (kept) {
                deadline = older() + ttlNanos
            } else {
                // Same identity again: the deadline can only shrink, e.g. 5 s left and 60 s ttl
                // gives now plus 5 s, and an exhausted lease rejects the call without changing
                // state.
                val left = current!!.left()
                if (left <= 0L) return false
                deadline = older() + minOf(ttlNanos, left)
            }
            this.lease.set(Lease(identity, deadline, older))
        }
        val nextGeneration = generations.incrementAndGet()
        // a xor b is firstLong xor MAGIC_A, so the nonce cancels out and getMark() can rebuild
        // firstLong and compare it with the rotation stored in c.
        val b = nonce xor firstLong xor MAGIC_A
        val noise = ((firstLong xor (firstLong ushr 32)).toInt().takeIf { it != 0 } ?: 5904323)
        val snapshot = Snapshot(
            nextGeneration,
            nonce,
            b,
            rotate(MAGIC_B xor firstLong, 17) xor MAGIC_C,
            noise,
            leaseMillis,
            deadline,
            older
        )
        // Published before arming, because arm() ignores any generation that is not current.
        this.state.set(snapshot)
        if (leaseMillis != 0L) arm(snapshot.generation)
        return true
    }

    fun currentEpochSecond(): Long {
        // floorDiv rounds toward negative infinity, so times before the epoch still round down.
        return Math.floorDiv(wallClock(), 1000L)
    }

    /**
     * Zero closes the gate; any other value only reshuffles noise, which changes the fourth word
     * of material() but not getMark(). The CAS loop retries if another thread swapped the snapshot
     * meanwhile.
     */
    fun externalWrite(value: Int) {
        if (value == 0) {
            reset()
            return
        }
        while (true) {
            val s = state.get()
            val updated = s.withNoise(random.nextInt() xor value)
            if (state.compareAndSet(s, updated)) return
        }
    }

    internal fun forgetLeaseForTesting() {
        lease.set(null)
    }

    // 1 while the snapshot's words still satisfy the relation set up by accept().
    fun getMark(): Int {
        if (hostOpen()) return 1

        val s = state.get()
        // Only the wall clock is checked here; the monotonic deadline is enforced by tick() and
        // recheck().
        if (lapsed(s)) return 0

        val secretLegacy = s.a xor s.b
        // For snapshots from accept() this value is the nonzero firstLong, so only checkOk can
        // fail there.
        val sourceOk = (MAGIC_A xor secretLegacy) != 0L
        val checkOk = s.c == (rotate(secretLegacy xor MAGIC_A xor MAGIC_B, 17) xor MAGIC_C)
        return if (sourceOk && checkOk) 1 else 0
    }

    // Mixes the caller's seeds with the current key words; a lapsed licence perturbs the result.
    fun material(seedA: Long, seedB: Long, seedC: Long): LongArray {
        // A lapsed state changes c and zeroes noise instead of failing, so callers get different
        // material rather than an exception.
        val open = hostOpen()
        val s = state.get()
        val lapsed = !open && this.lapsed(s)

        val a = if (open) hostA else s.a
        val b = if (open) hostB else s.b
        val c = when {
            open -> hostC
            lapsed -> s.c xor MAGIC_D
            else -> s.c
        }
        val noise = when {
            open -> hostNoise
            lapsed -> 0
            else -> s.noise
        }

        return longArrayOf(
            a xor (rotate(seedA xor MAGIC_B, 7) xor MAGIC_C),
            b xor (rotate(seedB xor MAGIC_C, 23) xor MAGIC_A),
            c xor (rotate(seedC xor MAGIC_A, 41) xor MAGIC_B),
            noise.toLong() xor
                    (rotate(a xor seedA, 5) xor rotate(b xor seedB, 19) xor rotate(c xor seedC, 37))
        )
    }

    /**
     * Performs the same check as a timer tick on demand; if the snapshot is not yet due, the timer
     * is re-armed.
     */
    fun recheck(): Boolean {
        val s = state.get()
        if (s.expiresAtMillis != 0L) {
            if (due(s)) {
                if (expire(s.generation)) licenseLapsed()
            } else {
                arm(s.generation)
            }
        }
        return getMark() != 0
    }

    /**
     * The fresh generation turns any pending tick into a no-op.
     */
    fun reset() {
        state.set(closedSnapshot())
    }

    /**
     * Keeps the remaining time when switching clocks: 3 s left on the old clock becomes the new
     * clock() plus 3 s.
     */
    fun setMonotonicClock(clock: () -> Long) {
        monotonicClock = clock
        lease.updateAndGet { lease ->
            if (lease == null || lease.clock === clock) lease
            else Lease(lease.identity, clock() + lease.left(), clock)
        }

        while (true) {
            val s = state.get()
            // Without an expiry the snapshot's clock is never read, so it is left as is.
            if (s.expiresAtMillis == 0L || s.clock === clock) return

            val left = s.deadlineNanos - s.clock()
            val moved = s.onClock(clock, clock() + left)
            if (state.compareAndSet(s, moved)) {
                // The generation is unchanged by onClock(), so this replaces the pending tick with
                // one timed on the new clock.
                arm(s.generation)
                return
            }
        }
    }

    /**
     * Schedules at most one pending tick for the current generation; a stale generation or a
     * snapshot without expiry schedules nothing.
     */
    private fun arm(generation: Long) {
        synchronized(this.timerLock) {
            val s = this.state.get()
            if (s.generation != generation || s.expiresAtMillis == 0L) {
                return
            }

            // cancel(false) lets a tick that is already running finish.
            this.pendingTick?.cancel(false)

            val scheduler = this.timer ?: run {
                val created = ScheduledThreadPoolExecutor(1, { r ->
                    newThread(r, "KLVerify-expiry", true)
                })

                // Cancelled ticks are removed from the queue, so frequent re-arming does not let
                // them pile up.
                created.removeOnCancelPolicy = true
                this.timer = created
                created
            }

            this.pendingTick = scheduler.schedule(
                Runnable { this.tick(generation) },
                nextTickMillis(s),
                TimeUnit.MILLISECONDS
            )
        }
    }

    private fun closedSnapshot(): Snapshot {
        return Snapshot(
            generations.incrementAndGet(),
            this.random.nextLong(),
            this.random.nextLong(),
            this.random.nextLong(),
            0,
            0L,
            0L,
            this.monotonicClock
        )
    }

    /**
     * Either clock alone makes the snapshot due; the monotonic test subtracts first, the usual
     * form for System.nanoTime values.
     */
    private fun due(s: Snapshot): Boolean {
        return wallClock() >= s.expiresAtMillis ||
                s.clock() - s.deadlineNanos >= 0L
    }

    /**
     * Returns true only for the caller whose CAS replaced that generation, so licenseLapsed() runs
     * once per expiry.
     */
    private fun expire(generation: Long): Boolean {
        while (true) {
            val s = this.state.get()
            if (s.generation != generation) return false
            val closed = closedSnapshot()
            if (state.compareAndSet(s, closed)) return true
        }
    }

    /**
     * Needs at least eight bytes; the SHA-256 identity has 32.
     */
    private fun firstLong(bytes: ByteArray): Long {
        var result = 0L
        for (i in 0 until 8) {
            result = (result shl 8) or (bytes[i].toLong() and 0xFFL)
        }
        return result
    }

    // Open when the switch value from KLVerify.kt maps onto the expected constant.
    private fun hostOpen(): Boolean {
        return java.lang.Long.rotateLeft(kl_sw_d xor MAGIC_D, 23) == MAGIC_A
    }

    /**
     * A null extra hashes the same as an empty one, and leaseSeconds is hashed by its raw bits, so
     * 0.0 and -0.0 give different identities.
     */
    private fun identity(
        infoData: ByteArray,
        signData: ByteArray,
        type: KLVerifyDeviceType,
        leaseSeconds: Double,
        extra: String?,
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")

        digest.update(this.salt)
        digest.update(infoData)
        digest.update(signData)
        digest.update(type.rawValue.toByte())
        digest.update(toBytes(java.lang.Double.doubleToRawLongBits(leaseSeconds)))
        digest.update(extra?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))
        digest.update("KLVerifyState".toByteArray(Charsets.UTF_8))
        return digest.digest()
    }


    private fun lapsed(s: Snapshot): Boolean {
        return s.expiresAtMillis != 0L && wallClock() >= s.expiresAtMillis
    }

    private fun licenseLapsed() {
        if (KLLogManager.shouldLog(KLLogLevel.Notify, KLLogSection.Tool)) {
            KLLogManager.log(
                "Certificate expired: the licence gate is closed until it is renewed.",
                KLLogLevel.Notify,
                KLLogSection.Tool
            )
        }
        runCatching {
            this.licenseStateChanged()
        }.onFailure { e ->
            if (KLLogManager.shouldLog(KLLogLevel.Warning, KLLogSection.Tool)) {
                KLLogManager.log(
                    "The engine could not apply the licence change: $e",
                    KLLogLevel.Warning,
                    KLLogSection.Tool
                )
            }
        }
    }

    private fun nextTickMillis(s: Snapshot): Long {
        val floor = 0L
        val wallLeft = s.expiresAtMillis - wallClock()

        val nsLeft = s.deadlineNanos - s.clock()
        // Rounds nanoseconds up to whole milliseconds, so 1.5 ms left waits 2 ms; the result is
        // clamped to 0 through 60000.
        val monoLeft = Math.floorDiv(nsLeft + 999_999L, 1_000_000L)
        return minOf(wallLeft, monoLeft).coerceIn(floor, this.MAX_TICK_MILLIS)
    }

    private fun rotate(value: Long, bits: Int): Long {
        return (value shl bits) or (value ushr (64 - bits))
    }

    /**
     * Runs on the timer thread; a snapshot that is not yet due re-arms, and any exception is
     * logged and re-armed so checking continues.
     */
    private fun tick(generation: Long) {
        try {
            val s = this.state.get()
            if (s.generation != generation) return

            if (!due(s)) {
                arm(generation)
                return
            }

            if (expire(generation)) licenseLapsed()
        } catch (e: Throwable) {
            if (KLLogManager.shouldLog(KLLogLevel.Warning, KLLogSection.Tool)) {
                KLLogManager.log(
                    "Licence expiry check failed: $e",
                    KLLogLevel.Warning,
                    KLLogSection.Tool
                )
            }
            arm(generation)
        }
    }

    /**
     * Big-endian, most significant byte first.
     */
    private fun toBytes(value: Long): ByteArray {
        val result = ByteArray(8)
        for (i in 0 until 8) {
            result[i] = (value ushr ((7 - i) * 8)).toByte()
        }
        return result
    }
}
