/*
 * Holds three independent helpers with no shared state: one checks whether text is a license block
 * framed by fixed marker lines, one copies bytes from a ByteReader's buffer into an array and
 * advances the reader, and two write values into slots of a ValueStack's last frame. The stack
 * setters find the frame's first slot by subtracting that frame's valueCount from valueSize.
 */
package app.ui3

import bytes.ByteReader
import java.io.EOFException
import stack.ValueStack

object BufferUtils2 {
        @JvmStatic
        fun isLicenseBlock(value: String): Boolean {
            // Every line is trimmed, so indentation or trailing spaces around the markers still
            // match.
            val content = value.trim().lines().map { it.trim() }
            if (content.size < 3) return false
            if (content.first() != "----- BEGIN LICENSE -----") return false
            if (content.last() != "------ END LICENSE ------") return false
            val body = content.subList(1, content.size - 1)
            // The body between the markers must hold at least one non-blank line; markers with
            // only blank lines between them are rejected.
            return body.isNotEmpty() && body.any { it.isNotBlank() }
        }

        @JvmStatic
        @Throws(EOFException::class)
        fun readBytesInto(reader: ByteReader, dst: ByteArray, off: Int, len: Int) {
            val buffer = reader.memory
            val pos = reader.readPosition
            // The length check runs before any copy, so on failure neither dst nor the reader
            // changes; for example writePosition 10, readPosition 7 and len 4 give 3 < 4 and
            // throw.
            if (reader.writePosition - pos < len) throw EOFException("Not enough bytes to read a byte array of size $len.")
            // A writable heap buffer is copied straight from its backing array, shifted by
            // arrayOffset; any other buffer is read through a duplicate so the original buffer's
            // position stays put.
            if (buffer.hasArray() && !buffer.isReadOnly) {
                val base = buffer.array()
                val srcOffset = buffer.arrayOffset() + pos
                System.arraycopy(base, srcOffset, dst, off, len)
            } else {
                val view = buffer.duplicate()
                view.position(pos)
                view.get(dst, off, len)
            }
            // Neither copy path moves readPosition, so the reader is advanced only here, after a
            // successful copy.
            reader.skip(len)
        }

        @JvmStatic
        fun ValueStack.setStackValue(offset: Int, value: Any?) {
            val arr = this.values
            val p = this.valueSize
            val frames = this.frames
            val frameSize = this.frameSize
            // The index is relative to the last frame's first slot; for example valueSize 10,
            // valueCount 4 and offset 1 give slot 7.
            val index = p - frames[frameSize - 1].valueCount + offset
            arr[index] = value
        }

        @JvmStatic
        fun ValueStack.setTwoStackValues(offset1: Int, value1: Any?, offset2: Int, value2: Any?) {
            val base = this.valueSize - this.frames[this.frameSize - 1].valueCount
            this.values[base + offset1] = value1
            this.values[base + offset2] = value2
        }

}
