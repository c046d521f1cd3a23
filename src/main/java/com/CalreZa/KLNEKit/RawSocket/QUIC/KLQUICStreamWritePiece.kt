/*
 * One slice of a queued stream write: offset, length, and whether it is the last slice.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class KLQUICStreamWritePiece(
    val entry: KLQUICQueuedStreamWrite,
    val offset: Int,
    val length: Int,
    val last: Boolean,
)
