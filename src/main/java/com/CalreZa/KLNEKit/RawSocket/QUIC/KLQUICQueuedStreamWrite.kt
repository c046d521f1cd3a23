package com.CalreZa.KLNEKit.RawSocket.QUIC

/**
 * One write queued on a QUIC stream, tracked until all of its bytes have been admitted.
 */
internal class KLQUICQueuedStreamWrite(
    val data: ByteArray,
    val tag: Int?,
    val closeOutput: Boolean,
    val notify: Boolean,
) {
    /** Bytes of [data] admitted so far. */
    var admittedBytes: Int = 0

    /** Set once the whole of [data] has been admitted. */
    var fullyAdmitted: Boolean = false
}
