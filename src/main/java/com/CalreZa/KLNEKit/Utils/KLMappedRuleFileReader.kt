package com.CalreZa.KLNEKit.Utils

import java.io.File
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicBoolean

internal class KLMappedRuleFileReader private constructor(
    private val buffer: MappedByteBuffer,
    private val size: Int,
) {

    @Volatile
    private var unmapped = false

    private val closed = AtomicBoolean(false)

    val fileSize: Long get() = size.toLong()

    internal val isUnmapped: Boolean get() = unmapped

    fun close() {
        // Only the first close unmaps the buffer; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        unmapped = unmapMappedBuffer(buffer)
    }

    fun search(block: (String) -> Boolean): Boolean {
        if (closed.get() || size <= 0) return false
        val chunks = buildChunks()
        if (chunks.size <= 1) {
            return scanRange(0, size, block, null)
        }
        val stop = AtomicBoolean(false)
        // The block may run on several threads at once. A match sets the stop flag, so the other
        // chunks quit at their next line.
        return chunks.parallelStream().anyMatch { chunk ->
            scanRange(chunk.first, chunk.second, block, stop)
        }
    }

    // Splits the file into line-aligned ranges so they can be scanned in parallel.
    private fun buildChunks(): List<Pair<Int, Int>> {
        val workers = Runtime.getRuntime().availableProcessors().coerceIn(1, 16)
        if (size < MIN_PARALLEL_BYTES || workers <= 1) {
            return listOf(0 to size)
        }
        val result = ArrayList<Pair<Int, Int>>(workers)
        for (i in 0 until workers) {
            // Long math keeps size * i from overflowing. For example, with 1 MiB and 4 workers,
            // chunk 1 nominally starts at 262144.
            var start = ((size.toLong() * i) / workers).toInt()
            var end = if (i == workers - 1) size else ((size.toLong() * (i + 1)) / workers).toInt()
            if (i > 0) {
                // Each boundary moves to just past the next newline, and both neighbours compute
                // it the same way. So every line lands in exactly one chunk, and a chunk with no
                // newline becomes empty and is dropped.
                while (start < end && buffer.get(start) != NEWLINE) start++
                if (start < end) start++
            }
            if (i < workers - 1) {
                while (end < size && buffer.get(end) != NEWLINE) end++
                if (end < size) end++
            }
            if (start < end) {
                result.add(start to end)
            }
        }
        return result
    }

    private fun scanRange(
        start: Int,
        endExclusive: Int,
        block: (String) -> Boolean,
        stop: AtomicBoolean?,
    ): Boolean {
        var offset = start
        while (offset < endExclusive) {
            if (stop?.get() == true) return false
            var end = offset
            while (end < endExclusive && buffer.get(end) != NEWLINE) {
                end++
            }
            // A final line with no trailing newline is still scanned.
            var len = (if (end < endExclusive) end else endExclusive) - offset
            // Drops the CR of a CRLF line ending.
            if (len > 0 && buffer.get(offset + len - 1) == CR) len--
            if (len > 0) {
                val bytes = ByteArray(len)
                for (i in 0 until len) {
                    bytes[i] = buffer.get(offset + i)
                }
                val line = String(bytes, Charsets.UTF_8).trim()
                // Blank lines and lines starting with # or // are skipped after trimming.
                if (line.isNotEmpty() && !line.startsWith("#") && !line.startsWith("//")) {
                    if (block(line)) {
                        stop?.set(true)
                        return true
                    }
                }
            }
            offset = if (end < endExclusive) end + 1 else endExclusive
        }
        return false
    }

    companion object {
        private const val MIN_PARALLEL_BYTES = 16 * 1024
        private const val NEWLINE: Byte = '\n'.code.toByte()
        private const val CR: Byte = '\r'.code.toByte()

        fun open(filePath: String): KLMappedRuleFileReader? {
            return try {
                val file = File(filePath)
                if (!file.isFile) return null
                val length = file.length()
                // Empty files return null, as do files too large for the Int-indexed buffer.
                if (length <= 0L || length > Int.MAX_VALUE) return null
                RandomAccessFile(file, "r").use { raf ->
                    val mapped = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0L, length)
                    KLMappedRuleFileReader(mapped, length.toInt())
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
