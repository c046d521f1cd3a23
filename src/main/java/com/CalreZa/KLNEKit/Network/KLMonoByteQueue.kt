/*
 * FIFO byte buffer that stores appended arrays whole and hands bytes back in order. take() drains
 * pieces from the front, and headOffset remembers how much of the first piece was already
 * consumed. size always equals the unread byte count across all pieces.
 */
package com.CalreZa.KLNEKit.Network

internal class KLMonoByteQueue {
    private val pieces = ArrayDeque<ByteArray>()
    private var headOffset = 0

    var size: Long = 0L
        private set

    fun append(data: ByteArray) {
        // Skipping empty arrays keeps every stored piece at least one byte long, so the copy loop
        // in take() always advances.
        if (data.isEmpty()) return
        pieces.addLast(data)
        size += data.size.toLong()
    }

    fun clear() {
        pieces.clear()
        headOffset = 0
        size = 0
    }

    fun take(wanted: Int): ByteArray {
        // Clamped to what is buffered: with 5 bytes queued, take(8) returns 5 bytes.
        val wantedSize = minOf(wanted.toLong(), size).toInt()
        val first = pieces.firstOrNull()
        // Fast path: an untouched head piece of exactly the requested size is returned as the very
        // array that was appended, with no copy.
        if (first != null && headOffset == 0 && first.size == wantedSize) {
            pieces.removeFirst()
            size -= wantedSize
            return first
        }
        val result = ByteArray(wantedSize)
        var resultOffset = 0
        while (resultOffset < wantedSize) {
            val piece = pieces.first()
            val take = minOf(piece.size - headOffset, wantedSize - resultOffset)
            piece.copyInto(result, resultOffset, headOffset, headOffset + take)
            resultOffset += take
            headOffset += take
            // A fully consumed piece is dropped and the offset reset for the next one.
            if (headOffset == piece.size) {
                pieces.removeFirst()
                headOffset = 0
            }
        }
        size -= wantedSize
        return result
    }
}
