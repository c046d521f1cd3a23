package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

/**
 * Immutable receive-buffer accounting snapshot.
 *
 * All fields describe the state at the moment of capture.
 */
data class KLAnyTLSReceiveAccountingSnapshot(
    /** Bytes still pending. */
    val pendingBytes: Long,

    /** Completed receive bytes currently buffered. */
    val bufferedBytes: Long,

    /** Exact reader-visible bytes currently buffered. */
    val exactBufferedBytes: Long,

    /** Current pending frame count. */
    val pendingFrames: Int,

    /** Current buffered frame count. */
    val bufferedFrames: Int,

    /** Bytes currently reserved for exact reads. */
    val exactReadReservationBytes: Long,

    /** Whether the receive budget is suspended. */
    val budgetSuspended: Boolean,

    /** Whether the read pump is paused. */
    val readPumpPaused: Boolean
)
