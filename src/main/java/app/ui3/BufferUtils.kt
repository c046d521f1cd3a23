/*
 * Copies and scans buffered data: advanceUntil steps a Cursor until the target is in range,
 * calling the callback at each matching position along the way, and writeBuffer copies a
 * ByteBuffer's remaining bytes into a Writer's destination and then advances the writer.
 */
package app.ui3

import app.io.Writer
import app.io.OutOfSpaceException
import app.io.copyBytes
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Steps the cursor forward until target lies after its current position and before its end
fun advanceUntil(cursor: Cursor, callback: Callback, target: Int) {
    while (true) {
        val x = cursor.current
        // A target of 0 also stops the loop while the cursor sits at 0, because the range check
        // alone needs the target to be above x.
        if ((target in (x + 1) until cursor.end) || (x == 0 && target == 0)) return
        cursor.step()
        if (cursor.matches(cursor.current)) callback.onMatch()
        cursor.next()
    }
}


fun writeBuffer(writer: Writer, buffer: ByteBuffer) {
    val remaining = buffer.remaining()
    val dest = writer.destination
    val position = writer.position
    val space = writer.limit - position
    if (space < remaining) {
        throw OutOfSpaceException("Not enough free space to write buffer content of $remaining bytes, available $space bytes.")
    }
    if (buffer.hasArray() && !buffer.isReadOnly) {
        val src = ByteBuffer.wrap(
            buffer.array(),
            buffer.arrayOffset() + buffer.position(),
            buffer.remaining()
        )
            .slice().order(ByteOrder.BIG_ENDIAN)
        src.copyBytes(dest, 0, remaining, position)
        // The copy goes through a separate slice, so the source's position is set to its limit
        // here to show that every byte was consumed.
        buffer.position(buffer.limit())
    } else {
        dest.duplicate().apply {
            position(position)
            limit(position + remaining)
        }.slice().put(buffer)
    }
    writer.advance(remaining)
}
