/*
 * Keeps memory budgets for the Tailscale adapter and counts how much of some of them is in use.
 * Callers reserve bytes or a session slot before they queue or buffer, go ahead only on true, and
 * later release the same amount. Every counter change happens under the instance lock. Only a
 * constrained profile counts anything: when isConstrained is false, each reserve returns true and
 * each release does nothing. current picks a profile on each access, either a testing override or
 * one of two shared instances chosen by platform, so all users on a platform draw from the same
 * counters.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.util.concurrent.atomic.AtomicReference

/**
 * Fields with no matching counter below, such as the per-peer, pending, UDP unsent, noise, map and
 * HTTP sizes, are only read as values here, for example mapResponseBytes by the map framer.
 */
class KLTailscaleMemoryLimits private constructor(
    val isConstrained: Boolean,
    val queuedItemMinimumBytes: Long,
    val peerPacketBufferBytes: Int,
    val peerQueuedPacketBytes: Long,
    val peerAggregateQueuedPacketBytes: Long,
    val peerPendingPacketCount: Int,
    val peerPendingPacketBytes: Long,
    val magicSockQueuedCipherBytes: Long,
    val derpQueuedFrameBytes: Long,
    val derpMaxFrameBytes: Int,
    val inboundPacketHandoffBytes: Long,
    val udpSessionCount: Int,
    val udpUnsentRecordCount: Int,
    val udpUnsentRecordBytes: Long,
    val udpAggregateQueuedRecordBytes: Long,
    val earlyNoiseBytes: Long,
    val mapResponseBytes: Long,
    val httpResponseBytes: Long,
    val tcpSessionCount: Int,
    val tcpReadBufferBytes: Long,
    val tcpAggregateReadBufferBytes: Long,
    val tcpWriteBufferBytes: Long,
    val tcpAggregateWriteBufferBytes: Long
) {
    /**
     * Running totals of what is reserved; each one changes only inside synchronized(this) and only
     * while isConstrained is true.
     */
    private var magicSockUsed = 0L
    private var peerAggregateUsed = 0L
    private var derpUsed = 0L
    private var inboundUsed = 0L
    private var udpSessionCountUsed = 0
    private var udpAggregateUsed = 0L
    private var tcpSessionCountUsed = 0
    private var tcpReadAggregateUsed = 0L
    private var tcpWriteAggregateUsed = 0L

    /**
     * Example: 4096 - 64 = 4032 in the constrained profile and 65600 - 64 = 65536 in the
     * unconstrained one.
     */
    val maximumTunnelMTU: Int
        // Leaves 64 bytes of the peer packet buffer as headroom.
        get() = peerPacketBufferBytes - 64

    /**
     * Charges small items as if they took queuedItemMinimumBytes. When constrained, a 100-byte
     * packet counts as 1024 and a 3000-byte one as 3000; when unconstrained, only a zero-length
     * item is raised, to 1.
     */
    fun accountedQueuedBytesForLength(length: Int): Long =
        maxOf(length.toLong(), queuedItemMinimumBytes)

    /**
     * Unlike the TCP buffer releases, this is not floored at zero, so the amount passed must match
     * an earlier successful reservation.
     */
    fun releaseMagicSockQueuedCipherBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                magicSockUsed -= bytes
            }
        }
    }

    fun releasePeerQueuedPacketBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                peerAggregateUsed -= bytes
            }
        }
    }

    fun releaseDERPQueuedFrameBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                derpUsed -= bytes
            }
        }
    }

    fun releaseInboundPacketBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                inboundUsed -= bytes
            }
        }
    }

    fun releaseUDPQueuedRecordBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                udpAggregateUsed -= bytes
            }
        }
    }

    /**
     * Floored at zero, so an extra release leaves the count at 0 rather than letting a later
     * reserve go past udpSessionCount.
     */
    fun releaseUDPSession() {
        synchronized(this) {
            if (!isConstrained) return
            udpSessionCountUsed = (udpSessionCountUsed - 1).coerceAtLeast(0)
        }
    }

    fun releaseTCPSession() {
        synchronized(this) {
            if (!isConstrained) return
            tcpSessionCountUsed = (tcpSessionCountUsed - 1).coerceAtLeast(0)
        }
    }

    /**
     * Shares the lock and checks of reserve; the lambdas pick which counter is read and written,
     * and the last argument is its cap.
     */
    fun reserveMagicSockQueuedCipherBytes(bytes: Long): Boolean =
        reserve(bytes, { magicSockUsed }, { magicSockUsed = it }, magicSockQueuedCipherBytes)

    /**
     * Checked against the aggregate cap peerAggregateQueuedPacketBytes, not against the per-peer
     * peerQueuedPacketBytes.
     */
    fun reservePeerQueuedPacketBytes(bytes: Long): Boolean =
        reserve(bytes, { peerAggregateUsed }, { peerAggregateUsed = it }, peerAggregateQueuedPacketBytes)

    fun reserveDERPQueuedFrameBytes(bytes: Long): Boolean =
        reserve(bytes, { derpUsed }, { derpUsed = it }, derpQueuedFrameBytes)

    fun reserveInboundPacketBytes(bytes: Long): Boolean =
        reserve(bytes, { inboundUsed }, { inboundUsed = it }, inboundPacketHandoffBytes)

    fun reserveUDPQueuedRecordBytes(bytes: Long): Boolean =
        reserve(bytes, { udpAggregateUsed }, { udpAggregateUsed = it }, udpAggregateQueuedRecordBytes)

    /**
     * Example: with udpSessionCount 512 and 512 in use, this returns false without counting. After
     * one release it returns true and the count is 512 again.
     */
    fun reserveUDPSession(): Boolean {
        return synchronized(this) {
            if (!isConstrained) return@synchronized true
            if (udpSessionCountUsed >= udpSessionCount) return@synchronized false
            udpSessionCountUsed += 1
            true
        }
    }

    fun reserveTCPSession(): Boolean {
        return synchronized(this) {
            if (!isConstrained) return@synchronized true
            if (tcpSessionCountUsed >= tcpSessionCount) return@synchronized false
            tcpSessionCountUsed += 1
            true
        }
    }

    /**
     * Example: cap 4 MiB, 3.5 MiB in use, request 1 MiB: 4 - 1 = 3 MiB is below 3.5 MiB, so the
     * request fails and nothing is added.
     */
    fun reserveTCPReadBufferBytes(bytes: Long): Boolean =
        synchronized(this) {
            if (!isConstrained || bytes == 0L) return@synchronized true
            // Compared against the remaining budget so a large request cannot overflow the sum.
            if (bytes > tcpAggregateReadBufferBytes) return@synchronized false
            if (tcpReadAggregateUsed > tcpAggregateReadBufferBytes - bytes) return@synchronized false
            tcpReadAggregateUsed += bytes
            true
        }

    /**
     * Floored at zero like the session releases, so an excess release leaves 0 rather than a
     * negative total.
     */
    fun releaseTCPReadBufferBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                tcpReadAggregateUsed = (tcpReadAggregateUsed - bytes).coerceAtLeast(0L)
            }
        }
    }

    fun reserveTCPWriteBufferBytes(bytes: Long): Boolean =
        synchronized(this) {
            if (!isConstrained || bytes == 0L) return@synchronized true
            // Compared against the remaining budget so a large request cannot overflow the sum.
            if (bytes > tcpAggregateWriteBufferBytes) return@synchronized false
            if (tcpWriteAggregateUsed > tcpAggregateWriteBufferBytes - bytes) return@synchronized false
            tcpWriteAggregateUsed += bytes
            true
        }

    fun releaseTCPWriteBufferBytes(bytes: Long) {
        synchronized(this) {
            if (isConstrained && bytes != 0L) {
                tcpWriteAggregateUsed = (tcpWriteAggregateUsed - bytes).coerceAtLeast(0L)
            }
        }
    }

    /**
     * The snapshot is taken under the lock, so its values agree with each other; with the
     * unconstrained profile every entry stays 0.
     */
    fun debugReservedResources(): Map<String, Long> =
        synchronized(this) {
            mapOf(
                "peerQueuedPacketBytes" to peerAggregateUsed,
                "magicSockQueuedCipherBytes" to magicSockUsed,
                "derpQueuedFrameBytes" to derpUsed,
                "inboundPacketBytes" to inboundUsed,
                "udpSessions" to udpSessionCountUsed.toLong(),
                "udpQueuedRecordBytes" to udpAggregateUsed,
                "tcpSessions" to tcpSessionCountUsed.toLong(),
                "tcpReadBufferBytes" to tcpReadAggregateUsed,
                "tcpWriteBufferBytes" to tcpWriteAggregateUsed
            )
        }

    /**
     * Inline, so the lambdas can reach the private counters. Holding the lock from read to update
     * keeps two callers from both fitting into the same remaining room. Example: cap 2 MiB, 1.5
     * MiB used, request 0.6 MiB gives 2.1 MiB, which is over the cap, so it returns false and the
     * counter stays at 1.5 MiB.
     */
    private inline fun reserve(
        bytes: Long,
        current: () -> Long,
        update: (Long) -> Unit,
        limit: Long
    ): Boolean = synchronized(this) {
        if (!isConstrained || bytes == 0L) return@synchronized true
        val next = current() + bytes
        if (next > limit) return@synchronized false
        update(next)
        true
    }

    companion object {
        /**
         * Evaluated on every access, so setting or clearing the testing profile takes effect on
         * the next read.
         */
        val current: KLTailscaleMemoryLimits
            get() = testingProfile.get() ?: profileForPlatform(KLTailscaleRuntime.getCurrentPlatform())

        private val UNLIMITED = Long.MAX_VALUE

        /**
         * A single shared instance, so its counters hold the budget for every caller on Android,
         * iOS and tvOS together.
         */
        val constrainedProfile: KLTailscaleMemoryLimits = KLTailscaleMemoryLimits(
            isConstrained = true,
            queuedItemMinimumBytes = 1024L,
            peerPacketBufferBytes = 4096,
            peerQueuedPacketBytes = 512L * 1024L,
            peerAggregateQueuedPacketBytes = 4L * 1024L * 1024L,
            peerPendingPacketCount = 8,
            peerPendingPacketBytes = 32L * 1024L,
            magicSockQueuedCipherBytes = 2L * 1024L * 1024L,
            derpQueuedFrameBytes = 2L * 1024L * 1024L,
            derpMaxFrameBytes = 256 * 1024,
            inboundPacketHandoffBytes = 2L * 1024L * 1024L,
            udpSessionCount = 512,
            udpUnsentRecordCount = 128,
            udpUnsentRecordBytes = 256L * 1024L,
            udpAggregateQueuedRecordBytes = 2L * 1024L * 1024L,
            earlyNoiseBytes = 1024L * 1024L,
            mapResponseBytes = 4L * 1024L * 1024L,
            httpResponseBytes = 1024L * 1024L,
            tcpSessionCount = 256,
            tcpReadBufferBytes = 320L * 1024L,
            tcpAggregateReadBufferBytes = 4L * 1024L * 1024L,
            tcpWriteBufferBytes = 320L * 1024L,
            tcpAggregateWriteBufferBytes = 4L * 1024L * 1024L
        )

        /**
         * Its Long.MAX_VALUE and Int.MAX_VALUE caps are never compared, because with isConstrained
         * false every reserve returns true first.
         */
        val unconstrainedProfile: KLTailscaleMemoryLimits = KLTailscaleMemoryLimits(
            isConstrained = false,
            queuedItemMinimumBytes = 1L,
            peerPacketBufferBytes = 65600,
            peerQueuedPacketBytes = UNLIMITED,
            peerAggregateQueuedPacketBytes = UNLIMITED,
            peerPendingPacketCount = 64,
            peerPendingPacketBytes = UNLIMITED,
            magicSockQueuedCipherBytes = UNLIMITED,
            derpQueuedFrameBytes = UNLIMITED,
            derpMaxFrameBytes = 1024 * 1024,
            inboundPacketHandoffBytes = UNLIMITED,
            udpSessionCount = Int.MAX_VALUE,
            udpUnsentRecordCount = Int.MAX_VALUE,
            udpUnsentRecordBytes = UNLIMITED,
            udpAggregateQueuedRecordBytes = UNLIMITED,
            earlyNoiseBytes = 10 * 1024 * 1024.toLong(),
            mapResponseBytes = 64 * 1024 * 1024.toLong(),
            httpResponseBytes = 64 * 1024 * 1024.toLong(),
            tcpSessionCount = Int.MAX_VALUE,
            tcpReadBufferBytes = UNLIMITED,
            tcpAggregateReadBufferBytes = UNLIMITED,
            tcpWriteBufferBytes = UNLIMITED,
            tcpAggregateWriteBufferBytes = UNLIMITED
        )

        /**
         * An exhaustive when with no else branch, so a new platform value must be given a profile
         * before this compiles.
         */
        internal fun profileForPlatform(platform: KLTailscaleRuntimePlatform): KLTailscaleMemoryLimits =
            when (platform) {
                KLTailscaleRuntimePlatform.Android,
                KLTailscaleRuntimePlatform.IOS,
                KLTailscaleRuntimePlatform.TvOS -> constrainedProfile
                KLTailscaleRuntimePlatform.MacOS,
                KLTailscaleRuntimePlatform.Linux,
                KLTailscaleRuntimePlatform.Windows,
                KLTailscaleRuntimePlatform.Other -> unconstrainedProfile
            }

        /**
         * Because the constructor is private, an override can only be constrainedProfile or
         * unconstrainedProfile; setting null has the same effect as resetTestingProfile.
         */
        private val testingProfile = AtomicReference<KLTailscaleMemoryLimits?>(null)

        fun setTestingProfile(limits: KLTailscaleMemoryLimits?) {
            testingProfile.set(limits)
        }

        fun resetTestingProfile() {
            testingProfile.set(null)
        }
    }
}
