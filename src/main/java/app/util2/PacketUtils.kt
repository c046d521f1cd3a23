/*
 * Copies the unread bytes of a PacketInput into one array by walking its chain of chunks, and
 * hands a block to an executor wrapped in a DeferredAction.
 */
package app.util2

import app.chute.tasks.DeferredAction
import app.chute.tasks.TaskHandle
import app.io.readBytes
import app.packet.PacketInput
import app.util.BinaryUtils
import app.util.ByteChunk
import androidx.lifecycle.e0_2
import java.io.EOFException
import java.util.concurrent.Executor

object PacketUtils {
    /**
     * The returned TaskHandle is always created with 0 and is separate from tracer. Each call
     * gives the action a fresh e0_2(0) state.
     */
    internal fun executeTraced(
        tracer: TaskHandle,
        label: String,
        executor: Executor,
        block: () -> Unit
    ): TaskHandle {
        val state = e0_2(0)
        execute(DeferredAction(executor, tracer, label, block, state, 0))
        return TaskHandle(0)
    }

    internal fun toByteArray(packet: PacketInput): ByteArray {
        // The unread size is the rest of the head plus the tail: for example, headPosition 4,
        // headLimit 10 and tailRemaining 20 give 26.
        val length = packet.headLimit - packet.headPosition + packet.tailRemaining

        if (length > Int.MAX_VALUE) {
            throw IllegalArgumentException("Unable to convert to a ByteArray: packet is too big")
        }

        var remaining = length.toInt()
        if (remaining == 0) return BinaryUtils.EMPTY_BYTES

        val result = ByteArray(remaining)
        var offset = 0

        var cursor: ByteChunk? = packet.prepareRead(packet.head())
        while (cursor != null) {
            val current: ByteChunk = cursor
            // Copies no more than this chunk holds and no more than is still needed. If the copy
            // throws, the chunk goes through completeReadHead before the exception propagates.
            val toCopy = try {
                val availableRead = current.writePosition - current.readPosition
                val count = minOf(remaining, availableRead)

                readBytes(current, result, offset, count)
                count
            } catch (e: Throwable) {
                BinaryUtils.completeReadHead(packet, current)
                throw e
            }

            remaining -= toCopy
            offset += toCopy

            // Once every byte is copied, the current chunk is completed and the loop ends without
            // fetching another chunk.
            if (remaining <= 0) {
                BinaryUtils.completeReadHead(packet, current)
                break
            }

            // The packet itself can act as its own head chunk
            cursor = if ((current as Any) === packet) {
                // When the packet is its own chunk, the walk ends if nothing is left anywhere,
                // moves to the next chunk if the head is exhausted, and otherwise reads the packet
                // again.
                if (packet.headPosition == packet.headLimit && packet.tailRemaining == 0L) null
                else if (packet.headPosition == packet.headLimit) packet.nextChunk(current)
                else packet as Any as ByteChunk
            } else {
                packet.nextChunk(current)
            }
        }

        // The chunks ran out before the computed length was copied.
        if (remaining > 0) {
            throw EOFException("Premature end of stream: expected $remaining bytes")
        }

        return result
    }
}
