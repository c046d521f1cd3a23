/*
 * Wraps a suspend block in an EventStoreTask for FutureBuilders, and drains chunks from a
 * ChunkedInput into a ByteBuffer, copying and releasing whole chunks until the buffer fills or
 * input runs out.
 */
package app.util2

import app.chute.tasks.EventStoreTask
import app.io.ChunkedInput
import java.io.EOFException
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart

object ByteChunks {

    @JvmField
    @Volatile
    var initialized = false

    /**
     * Builds a future from [block], run in [context] with [CoroutineStart.DEFAULT].
     */
    fun createSource(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit) =
        FutureBuilders.getFuture(EventStoreTask(context, CoroutineStart.DEFAULT, block))

    /**
     * Copies bytes from [channel] into [dst] until [dst] is full or no further chunk is available.
     */
    @Throws(EOFException::class)
    fun readInto(channel: ChunkedInput, dst: ByteBuffer) {
        while (dst.hasRemaining()) {
            var buf = channel.currentChunk()
            // An exhausted head chunk is swapped for the next one; a null chunk means no more
            // input and ends the loop.
            if (channel.headLimit - channel.headPosition < 1) buf = channel.nextChunk(buf)

            if (buf == null) break

            val dstSpace = dst.remaining()
            val bufSpace = buf.writePosition - buf.readPosition
            // A chunk larger than dst's free space is copied only in part, e.g. 10 free of 25
            // buffered copies 10, and headPosition then marks the 15 left for a later read.
            if (dstSpace < bufSpace) {
                BlockCallable.copyBytes(buf, dst, dstSpace)
                channel.headPosition = buf.readPosition
                break
            } else {
                BlockCallable.copyBytes(buf, dst, bufSpace)
                channel.releaseChunk(buf)
            }
        }
    }
}
