package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.unmapMappedBuffer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A memory-mapped LOUDS trie over the reversed domains of a DOMAIN-SET rules file, queried
 * in place without loading the rules into the heap.
 *
 * After a fixed header the file holds:
 *
 * - a bit string in breadth-first order, in which every node is written as one bit per
 *   child followed by a zero.
 * - the label byte of each edge, in the same order.
 * - each node's rule types, two bits a node, in the same order again.
 * - sampled rank and select0 tables over the bit string.
 *
 * Stepping to the child with a given byte is a binary search of that node's children,
 * and a host is looked up byte by byte from its end. The header and the sample tables are
 * checked against the bit string when the file is loaded, and a file that fails is refused.
 */
class KLSuccinctDomainIndex private constructor(
    private var buffer: MappedByteBuffer?,
    private val layout: Layout
) : KLDomainSetLookup {

    /**
     * Counts and table offsets from a header that [validateLayout] has accepted, so each offset
     * lies inside the mapped file and is a multiple of 8.
     */
    class Layout(
        val nodeCount: Long,
        val bitCount: Long,
        val rankSampleCount: Long,
        val select0SampleCount: Long,
        val loudsOffset: Int,
        val labelsOffset: Int,
        val terminalOffset: Int,
        val rankOffset: Int,
        val select0Offset: Int,
        val entryCount: Long
    )

    /**
     * The queries, over a buffer the caller keeps alive for the duration.
     *
     * The buffer is read by absolute offset only.
     */
    class Reader(private val map: ByteBuffer, private val layout: Layout) {
        /**
         * A partial last word counts, so 129 bits take 3 words.
         */
        private val wordCount = (layout.bitCount + 63) ushr 6
        /**
         * A tree of n nodes has n - 1 edges, one one bit each.
         */
        private val oneCount = layout.nodeCount - 1

        /**
         * Word k holds bits 64k to 64k + 63, lowest bit first, stored little-endian.
         */
        fun word(index: Long): Long =
            map.getLong(layout.loudsOffset + (index shl 3).toInt())

        /**
         * Labels are read unsigned, so bytes above 0x7F sort after ASCII, as they did when
         * written.
         */
        private fun label(index: Long): Int =
            map.get(layout.labelsOffset + index.toInt()).toInt() and 0xFF

        /**
         * Samples are unsigned 32-bit values, which is why the bit count is capped at 0xFFFF_FFFF.
         */
        private fun rankSample(index: Long): Long =
            map.getInt(layout.rankOffset + (index shl 2).toInt()).toLong() and 0xFFFF_FFFFL

        private fun select0Sample(index: Long): Long =
            map.getInt(layout.select0Offset + (index shl 2).toInt()).toLong() and 0xFFFF_FFFFL

        /** The child of [node] reached on [childLabel], or -1 for none. */
        fun findChild(node: Long, childLabel: Int): Long {
            // The children of node k are the one bits between zero k - 1 and zero k. For a root
            // written as 110, select0(0) is 2 and rank1(2) is 2, so its edges are 0 and 1.
            val boundaryPos = select0(node)
            if (boundaryPos < 0) return -1
            // The root has no earlier zero, so its edges start at 0.
            val childrenStart = if (node == 0L) 0L else {
                val previousBoundary = select0(node - 1)
                if (previousBoundary < 0) return -1
                rank1(previousBoundary)
            }
            val childrenEnd = rank1(boundaryPos)
            // The upper bound keeps label reads inside the label table.
            if (childrenStart < childrenEnd && childrenEnd <= oneCount) {
                // Children appear in ascending label order, so the run can be searched for the
                // byte.
                var low = childrenStart
                var high = childrenEnd
                while (low < high) {
                    val middle = low + (high - low) / 2
                    if (label(middle) < childLabel) low = middle + 1 else high = middle
                }
                // Edge e leads to node e + 1, because the root is node 0 and no edge leads to it.
                if (low < childrenEnd && label(low) == childLabel) return low + 1
            }
            return -1
        }

        /** The one bits in the positions before [position]. */
        fun rank1(position: Long): Long {
            if (position <= 0) return 0L
            val position = minOf(position, layout.bitCount)
            // Each sample holds the ones before a multiple of 128 bits, that is before every
            // second word. Position 200 starts from sample 1, adds word 2 whole and the low 8 bits
            // of word 3.
            val sampleIndex = (position ushr 7).let {
                if (it < layout.rankSampleCount) it else layout.rankSampleCount - 1
            }
            var count = rankSample(sampleIndex)
            val fullWords = position ushr 6
            var w = sampleIndex shl 1
            while (w < fullWords && w < wordCount) {
                count += java.lang.Long.bitCount(word(w))
                w++
            }
            // Only the bits below [position] in its own word are counted.
            val rest = (position and 63).toInt()
            var partial = 0L
            if (rest != 0 && fullWords < wordCount) {
                partial = word(fullWords) and ((1L shl rest) - 1)
            }
            return minOf(count + java.lang.Long.bitCount(partial), oneCount)
        }

        /** The position of the [index]th zero bit, or -1 when there are fewer. */
        fun select0(index: Long): Long {
            // Sample k holds the position of zero 16k. Index 37 starts from sample 2, the position
            // of zero 32, and scans on for the fifth zero after it.
            val sampleIndex = index ushr 4
            if (sampleIndex >= layout.select0SampleCount) return -1
            // A sample past the bitmap can only come from a corrupt file.
            val sample = select0Sample(sampleIndex)
            if (sample >= layout.bitCount) return -1
            val samplePos = sample
            var remaining = index and 15
            if (remaining == 0L) {
                // Every 16th zero is sampled directly.
                return samplePos
            }
            remaining -= 1
            var pos = samplePos + 1
            val wordCount = this.wordCount
            val lastWord = wordCount - 1
            val rest = (layout.bitCount and 63).toInt()
            if (wordCount == 0L) return -1
            while (pos < layout.bitCount) {
                val wordIndex = pos ushr 6
                // Past the bit length every bit reads as a zero, which ends the scan below.
                var zeros = word(wordIndex).inv()
                if (wordIndex == lastWord && rest != 0) zeros = zeros or ((1L shl rest) - 1).inv()
                // Only zeros from [pos] on count.
                zeros = zeros and ((1L shl (pos and 63).toInt()) - 1).inv()
                while (zeros != 0L) {
                    val candidate = (wordIndex shl 6) + java.lang.Long.numberOfTrailingZeros(zeros)
                    if (candidate >= layout.bitCount) return -1
                    if (remaining == 0L) return candidate
                    remaining--
                    zeros = zeros and (zeros - 1)
                }
                // Later words are read from their first bit.
                pos = (wordIndex + 1) shl 6
            }
            return -1
        }

        /** The rule types that end at [node], lowest bit as plain, highest as suffix. */
        fun terminalFlags(node: Long): Int {
            // Nodes outside the tree carry no rule.
            if (node < 0 || node >= layout.nodeCount) return 0
            val byte = map.get(
                layout.terminalOffset + (node ushr 2).toInt()).toInt() and 0xFF
            // Four nodes share a byte, two bits each from the low end: node 6 sits in bits 4 and 5
            // of byte 1.
            return (byte ushr ((node and 3L).toInt() * 2)) and 3
        }
    }

    /**
     * Checks the one thing [Reader.findChild] relies on that loading does not: each run of labels
     * under one node rises strictly. It costs a full pass over the bit string.
     */
    private fun labelsAreOrdered(): Boolean {
        val local = buffer ?: return false
        if (closed.get()) return false
        val map = local
        // Walks the bitmap in order: each one bit takes the next label, and the labels
        // between two zeros, the children of one node, have to rise strictly, because
        // [Reader.findChild] searches them by halving.
        val edgeCount = layout.nodeCount - 1
        val bitCount = layout.bitCount
        var wordIndex = 0L
        var labelIndex = 0L
        var previous = -1
        while (true) {
            val wordStart = wordIndex shl 6
            if (wordStart >= bitCount) break
            val word = map.getLong(layout.loudsOffset + (wordIndex shl 3).toInt())
            val bitsInWord = minOf(64L, bitCount - wordStart).toInt()
            for (bit in 0 until bitsInWord) {
                if ((word ushr bit) and 1L != 0L) {
                    if (labelIndex >= edgeCount) return false
                    val label = map.get(layout.labelsOffset + labelIndex.toInt()).toInt() and 0xFF
                    labelIndex++
                    if (label <= previous) return false
                    previous = label
                } else {
                    previous = -1
                }
            }
            wordIndex++
        }
        // Every label has to be taken by exactly one one bit.
        return labelIndex == edgeCount
    }

    /**
     * Set once by [close]; from then on the index answers no queries.
     */
    private val closed = AtomicBoolean()

    /**
     * Lookups read the mapping under the read lock; [close] unmaps it under the write lock.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * The number of distinct pairs of domain and rule type, so a domain listed both exactly and as
     * a suffix counts twice.
     */
    val entryCount: Long get() = layout.entryCount

    override fun isUsable(): Boolean = !closed.get()

    override fun matchedRuleLineForHost(host: String): String? {
        lock.read {
            val local = buffer ?: return null
            if (closed.get()) return null
            return match(Reader(local, layout), host)
        }
    }

    override fun close() {
        // Only the first close unmaps. The field is cleared before unmapping so that later calls
        // find no buffer and return null.
        if (!closed.compareAndSet(false, true)) return
        lock.write {
            val local = buffer ?: return
            buffer = null
            unmapMappedBuffer(local)
        }
    }

    /**
     * Returns the whole host when an exact rule names it, else the deepest matched suffix
     * with its leading dot, or null.
     */
    private fun match(reader: Reader, query: String): String? {
        // Matching works on UTF-8 bytes, the form the rules were stored in. Surrounding ASCII
        // whitespace, line breaks included, is trimmed, and an all-blank host matches nothing.
        val raw = query.toByteArray(Charsets.UTF_8)
        var from = 0
        var to = raw.size
        while (from < to && isAsciiSpace(raw[from])) from++
        while (to > from && isAsciiSpace(raw[to - 1])) to--
        if (from == to) return null
        val length = to - from
        // Suffix matching ignores case, so the string is folded the way the rules were.
        val host = ByteArray(length) { lowercaseAscii(raw[from + it]) }
        var node = 0L
        var plainEnd = 0
        var i = 0
        while (i < length) {
            // Bytes are read back to front, so the top-level label is found first.
            val childNode = reader.findChild(node, host[length - 1 - i].toInt() and 0xFF)
            if (childNode < 0) break
            node = childNode
            i += 1
            // A suffix rule matches only on a label boundary. With the rule .example.com,
            // a.example.com matches after 11 bytes because the next byte is a dot, badexample.com
            // does not match, and example.com itself matches at its end.
            if ((reader.terminalFlags(node) and 2) != 0 && (i == length || host[length - 1 - i] == 0x2E.toByte())) {
                plainEnd = i
            }
        }
        // The deepest dot-aligned match wins: the full host beats any of its suffixes.
        if (i == length && (reader.terminalFlags(node) and 1) != 0) {
            return String(host, Charsets.UTF_8)
        }
        if (plainEnd != 0) {
            // The suffix is cut from the lowercased host, so A.Example.COM against .example.com
            // returns .example.com.
            return "." + String(host, length - plainEnd, plainEnd, Charsets.UTF_8)
        }
        return null
    }

    companion object {
        const val FILE_SUFFIX = ".mmap"

        /**
         * Writes [destination] from the rules file at [source]. The file is replaced whole
         * or not at all: a partial or failed build leaves any existing one untouched.
         */
        fun build(source: File, destination: File) {
            build(source, destination, stamped = false)
        }

        /**
         * Builds beside [destination] and moves it over in place, so there is always a
         * complete file there.
         */
        private fun build(source: File, destination: File, stamped: Boolean) {
            if (source.path.isEmpty() || destination.path.isEmpty()) {
                throw IOException("source and destination paths are required")
            }
            if (!source.isFile) throw IOException("domain-set source file does not exist")
            // The stamp is taken before the source is read. A change made during the build then
            // leaves the index looking stale rather than current.
            val stamp = if (stamped) SourceStamp(source.length(), source.lastModified()) else null
            val destinationParent = destination.absoluteFile.parentFile
            if (destinationParent != null && !destinationParent.isDirectory) {
                if (!destinationParent.mkdirs()) {
                    throw IOException("could not create ${destinationParent.path}")
                }
            }
            // The temporary file sits in the destination's directory so the final move is a rename
            // within one file system. The random name keeps builds to the same destination apart.
            val temporary = File(
                destination.absoluteFile.parentFile,
                "${destination.name}.tmp.${UUID.randomUUID()}"
            )
            try {
                val entries = loadDomainEntries(source)
                // With no rules there is no index, and any existing one is kept.
                if (entries.count == 0) throw IOException("domain set is empty or unreadable")
                writeIndex(entries, temporary, stamp)
                try {
                    Files.move(
                        temporary.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (exception: AtomicMoveNotSupportedException) {
                    Files.move(
                        temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            } catch (exception: IOException) {
                temporary.delete()
                KLLogWarning {
                    val sourcePath = KLLogManager.boundedString(source.path, 96)
                    val message = exception.message
                    "Build LOUDS DOMAIN-SET index fail source=$sourcePath: ${message ?: ""}"
                }
                throw exception
            } catch (exception: RuntimeException) {
                temporary.delete()
                throw IOException("LOUDS build failed: ${exception.message ?: ""}", exception)
            } catch (exception: OutOfMemoryError) {
                temporary.delete()
                throw IOException("LOUDS build ran out of memory", exception)
            }
            KLLogInfo {
                val sourcePath = KLLogManager.boundedString(source.name, 96)
                val destinationPath = KLLogManager.boundedString(destination.name, 96)
                "Built LOUDS DOMAIN-SET index source=${sourcePath} " +
                    "destination=${destinationPath}"
            }
        }

        /**
         * Opens an index in place. A missing or malformed file is logged and reported
         * through the null result.
         */
        fun open(path: String): KLSuccinctDomainIndex? {
            // A loaded index is the caller's to close.
            return when (val result = load(path)) {
                is LoadResult.Loaded -> result.index
                is LoadResult.Refused -> {
                    KLLogWarning {
                        "Open LOUDS DOMAIN-SET index fail: ${result.reason}"
                    }
                    null
                }
            }
        }

        /**
         * Loads the index at [path] only to check it, and closes it again. With [checkOrder]
         * the label order of every node is checked as well.
         */
        fun probe(path: String, checkOrder: Boolean = false): Probe {
            return when (val result = load(path)) {
                is LoadResult.Loaded -> try {
                    // The order check walks the whole bit string, so it runs only when asked for.
                    if (checkOrder && !result.index.labelsAreOrdered()) {
                        Probe(null, LABELS_OUT_OF_ORDER)
                    } else {
                        Probe(result.index.entryCount, null)
                    }
                } finally {
                    // The probe never keeps the mapping.
                    result.index.close()
                }
                is LoadResult.Refused -> Probe(null, result.reason)
            }
        }

        const val LABELS_OUT_OF_ORDER = "the labels of a node are not in ascending order"

        fun isIndexPath(path: String?): Boolean =
            path != null && path.endsWith(FILE_SUFFIX, ignoreCase = true)

        /**
         * Builds the index at [indexPath] from the rules file at the same path without the
         * index suffix, when the index is missing, stale or invalid. Returns false when it
         * needed building and could not be built.
         */
        fun ensureBuiltFromSibling(indexPath: String): Boolean {
            if (!isIndexPath(indexPath)) return false
            val index = File(indexPath)
            // For rules.txt.mmap the source is rules.txt.
            val source = File(indexPath.dropLast(FILE_SUFFIX.length))
            // The stamp read, the probe and the rebuild happen under one lock, so two callers do
            // not build the same index at once.
            synchronized(BUILD_LOCK) {
                val stamp = if (index.isFile) sourceStamp(index) else null
                // An index with a recorded source stamp is stale once the source no longer
                // matches it; one without is stale when it is older than its source, and its
                // label order is checked as well.
                val stale = source.isFile && index.isFile && (if (stamp != null) {
                    !stamp.matches(source)
                } else {
                    index.lastModified() < source.lastModified()
                })
                val stampless = stamp == null && source.isFile
                if (stale || !index.isFile
                    || probe(indexPath, checkOrder = stampless).error != null) {
                    // Reached only when the index is missing, stale or invalid, so without a
                    // source it cannot be made usable. A valid index with no source returns true
                    // below.
                    if (!source.isFile) return false
                    KLLogInfo {
                        val indexName = KLLogManager.boundedString(index.name, 96)
                        val state = when {
                            !index.isFile -> "missing"
                            stale -> "not built from its source as it is now"
                            else -> "invalid"
                        }
                        val sourceName = KLLogManager.boundedString(source.name, 96)
                        "LOUDS DOMAIN-SET index $indexName is $state; " +
                            "building it from $sourceName"
                    }
                    try {
                        build(source, index, stamped = true)
                    } catch (exception: IOException) {
                        // A failed build leaves the earlier index, if any, where it was.
                        return false
                    }
                    return true
                }
                return true
            }
        }

        // Serializes checking and rebuilding indexes.
        private val BUILD_LOCK = Any()

        /** The size and modification time of a source file, as recorded in an index header. */
        class SourceStamp(
            val size: Long,
            val modified: Long
        ) {
            // Both size and modification time have to match; a change to either marks the index
            // stale.
            fun matches(source: File): Boolean = size == source.length()
                && modified == source.lastModified()
        }

        /** The source stamp recorded in the header of [file], or null when there is none. */
        private fun sourceStamp(file: File): SourceStamp? = try {
            // A short, foreign or unreadable file has no stamp, and neither has one built without
            // a stamp, whose fields are zero.
            RandomAccessFile(file, "r").use { random ->
                if (random.length() < HEADER_SIZE) {
                    null
                } else {
                    val header = ByteArray(HEADER_SIZE)
                    random.readFully(header)
                    val map = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                    for (index in MAGIC.indices) {
                        if (header[index] != MAGIC[index]) return@use null
                    }
                    // Offsets 104 and 112 of the header hold the stamp.
                    val size = map.getLong(104)
                    val modified = map.getLong(112)
                    if (size > 0L && modified > 0L) SourceStamp(size, modified) else null
                }
            }
        } catch (exception: Throwable) {
            null
        }

        class InvalidIndex(message: String) : Exception(message)

        sealed class LoadResult {
            class Loaded(val index: KLSuccinctDomainIndex) : LoadResult()
            class Refused(val reason: String) : LoadResult()
        }

        class Probe(val entryCount: Long?, val error: String?)

        private fun load(path: String): LoadResult {
            val file = File(path)
            val fileSize = file.length()
            if (!file.isFile) return LoadResult.Refused("open failed: no such file")
            if (fileSize < HEADER_SIZE) return LoadResult.Refused("file is too small")
            /**
             * Offsets are Ints, and one mapping is limited to Int.MAX_VALUE bytes.
             */
            if (fileSize > Int.MAX_VALUE) return LoadResult.Refused("file is too large to map")
            val map = try {
                // The mapping stays valid after the file is closed.
                RandomAccessFile(file, "r").use {
                    it.channel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize)
                }
            } catch (exception: IOException) {
                return LoadResult.Refused("mmap failed: ${exception.message ?: ""}")
            }
            /**
             * The file is little-endian, so the order has to be set before any multi-byte read.
             */
            map.order(ByteOrder.LITTLE_ENDIAN)
            val layout = try {
                validateLayout(map, fileSize)
            } catch (exception: InvalidIndex) {
                // A refused file is unmapped at once rather than left to the collector.
                unmapMappedBuffer(map)
                return LoadResult.Refused(exception.message ?: "")
            }
            validateSamples(map, layout)?.let {
                unmapMappedBuffer(map)
                return LoadResult.Refused(it)
            }
            return LoadResult.Loaded(KLSuccinctDomainIndex(map, layout))
        }

        /**
         * Reads and checks the header: magic, version, counts, and the placement of the five
         * tables inside the file without overlap.
         */
        @Throws(InvalidIndex::class)
        private fun validateLayout(map: ByteBuffer, fileSize: Long): Layout {
            for (index in MAGIC.indices) if (map.get(index) != MAGIC[index]) throw InvalidIndex(
                "not a LOUDS index of this version")
            if (map.getInt(8) != VERSION || map.getInt(12) != HEADER_SIZE) {
                throw InvalidIndex("not a LOUDS index of this version")
            }
            // Header layout: magic at 0, version at 8, header size at 12, then longs for node
            // count at 16, bit count at 24, the two sample counts at 32 and 40, five table offsets
            // from 48 to 87, file size at 88, entry count at 96, and the source stamp at 104 and
            // 112.
            val nodeCount = map.getLong(16)
            val bitCount = map.getLong(24)
            val rankSampleCount = map.getLong(32)
            val select0SampleCount = map.getLong(40)
            val offsets = LongArray(5) { map.getLong(48 + it * 8) }
            val recordedFileSize = map.getLong(88)
            val entryCount = map.getLong(96)
            if (recordedFileSize != fileSize) throw InvalidIndex("LOUDS fileSize does not match the file")
            // n nodes give n zeros and n - 1 ones, so 2n - 1 bits. The cap keeps every bit
            // position within the unsigned 32-bit samples.
            if (nodeCount <= 0 || nodeCount > fileSize || bitCount != nodeCount * 2 - 1 || bitCount > 0xFFFF_FFFFL) {
                throw InvalidIndex("LOUDS node or bit count does not fit the file")
            }
            // There is one rank sample per 128 bits plus a last one holding the total, and one
            // select0 sample per 16 zeros. So 300 bits and 40 nodes need 4 and 3.
            if (rankSampleCount != ceilDiv(bitCount, 128L) + 1
                || select0SampleCount != ceilDiv(nodeCount, 16L)) {
                throw InvalidIndex("LOUDS sample counts do not match the node count")
            }
            // Each non-root node can end at most one exact and one suffix rule.
            if (entryCount < 0 || entryCount > 2 * (nodeCount - 1)) {
                throw InvalidIndex("LOUDS entry count does not fit the node count")
            }
            val loudsSize = ceilDiv(bitCount, 64L) * 8
            val labelsSize = nodeCount - 1
            val terminalSize = ceilDiv(nodeCount, 4L)
            val rankSize = rankSampleCount * 4
            val select0Size = select0SampleCount * 4
            val sizes = longArrayOf(loudsSize, labelsSize, terminalSize, rankSize, select0Size)
            for (index in sizes.indices) {
                val offset = offsets[index]
                // Offsets have to be 8-aligned for whole-word reads. The end check subtracts from
                // the file size so it cannot overflow.
                if (offset < HEADER_SIZE || offset and 7 != 0L || offset > fileSize - sizes[index]) {
                    throw InvalidIndex("LOUDS table overlaps the header or runs past the file")
                }
            }
            // Empty tables take no space and are left out of the overlap check.
            for (first in sizes.indices) for (second in first + 1 until sizes.size) {
                if (sizes[first] != 0L && sizes[second] != 0L
                    && offsets[first] < offsets[second] + sizes[second]
                    && offsets[second] < offsets[first] + sizes[first]) {
                    throw InvalidIndex("LOUDS tables overlap")
                }
            }
            // Each offset fits in an Int because it is at most the file size.
            return Layout(
                nodeCount, bitCount, rankSampleCount, select0SampleCount,
                offsets[0].toInt(), offsets[1].toInt(), offsets[2].toInt(),
                offsets[3].toInt(), offsets[4].toInt(), entryCount
            )
        }

        /**
         * Walks the bitmap once to confirm that it has no bits past its length, holds one
         * one bit per edge and one zero bit per node, and that the rank and select0 samples
         * agree with it. Returns the reason when it does not, or null.
         */
        private fun validateSamples(map: ByteBuffer, layout: Layout): String? {
            fun word(index: Long): Long =
                map.getLong(layout.loudsOffset + (index shl 3).toInt())

            fun rankSample(index: Long): Long =
                map.getInt(layout.rankOffset + (index shl 2).toInt()).toLong() and 0xFFFF_FFFFL

            fun select0Sample(index: Long): Long =
                map.getInt(layout.select0Offset + (index shl 2).toInt()).toLong() and 0xFFFF_FFFFL

            val wordCount = ceilDiv(layout.bitCount, 64L)
            val rest = (layout.bitCount and 63).toInt()
            val lastWordMask = if (rest == 0) -1L else (1L shl rest) - 1
            // Padding bits in the last word have to be zero. rank1 counts whole words, and the one
            // count below reads the last word whole.
            if (wordCount != 0L && word(wordCount - 1) and lastWordMask.inv() != 0L) {
                return "LOUDS bitmap has bits past its length"
            }
            var ones = 0L
            var zeros = 0L
            var select0Index = 0L
            for (wordIndex in 0 until wordCount) {
                // Rank sample k has to equal the ones counted before word 2k.
                if (wordIndex and 1L == 0L && rankSample(wordIndex ushr 1) != ones) {
                    return "LOUDS rank samples do not match the bitmap"
                }
                val word = word(wordIndex)
                ones += java.lang.Long.bitCount(word)
                // Padding past the bit length is not counted as zeros.
                var zero = word.inv() and if (wordIndex == wordCount - 1L) lastWordMask else -1L
                val nextZeros = zeros + java.lang.Long.bitCount(zero)
                // Every sample whose zero, number 16 times its index, falls in this word is
                // checked here.
                while (select0Index < layout.select0SampleCount
                    && select0Index shl 4 < nextZeros) {
                    // The lowest zeros are cleared until the next one is the sampled zero.
                    while (zeros < select0Index shl 4) {
                        zero = zero and (zero - 1)
                        zeros++
                    }
                    val position = (wordIndex shl 6) + java.lang.Long.numberOfTrailingZeros(zero)
                    if (select0Sample(select0Index) != position) {
                        return "LOUDS select0 samples do not match the bitmap"
                    }
                    select0Index++
                }
                zeros = nextZeros
            }
            // The last rank sample holds the total.
            if (rankSample(layout.rankSampleCount - 1) != ones) {
                return "LOUDS rank samples do not match the bitmap"
            }
            if (ones != layout.nodeCount - 1 || zeros != layout.nodeCount
                || select0Index != layout.select0SampleCount) {
                return "LOUDS bitmap does not match the node count"
            }
            return null
        }

        /** A growable bit string, filled in order while the index is built. */
        class BitBuilder {
            /**
             * Bit k goes to word k / 64 at bit k % 64, the order [Reader.word] reads back.
             */
            var words = LongArray(1024)
            var count = 0L

            fun push(value: Boolean) {
                val wordIndex = (count ushr 6).toInt()
                if (wordIndex >= words.size) words = words.copyOf(words.size * 2)
                if (value) words[wordIndex] = words[wordIndex] or (1L shl (count and 63).toInt())
                count++
            }

            fun bit(index: Long): Boolean =
                words[(index ushr 6).toInt()] ushr (index and 63).toInt() and 1L != 0L

            val wordCount: Int get() = ((count + 63) ushr 6).toInt()
        }

        /** Growable, unboxed storage for every domain line of the source file, reversed. */
        class DomainEntries(sourceSize: Long) {
            /**
             * Sized from the source, which never holds fewer bytes than the domains taken from it,
             * so growing is the exception. The floor and the limit just below Int.MAX_VALUE keep
             * the size allocatable.
             */
            var bytes = ByteArray(sourceSize.coerceIn(64L * 1024, Int.MAX_VALUE - 8L).toInt())
            var used = 0
            var starts = IntArray(1024)
            var lengths = IntArray(1024)
            var flags = ByteArray(1024)
            var count = 0

            fun add(start: Int, length: Int, flag: Int) {
                if (count == starts.size) {
                    val next = starts.size * 2
                    starts = starts.copyOf(next)
                    lengths = lengths.copyOf(next)
                    flags = flags.copyOf(next)
                }
                starts[count] = start
                lengths[count] = length
                flags[count] = flag.toByte()
                count++
            }

            fun reserve(length: Int) {
                if (used + length > bytes.size) {
                    // Grows by doubling, or straight to the needed size when that is larger.
                    bytes = bytes.copyOf(maxOf(bytes.size * 2, used + length))
                }
            }

            /**
             * Orders two domains the way the shape is built: bytewise over the bytes they
             * share, which puts a domain before any that extends it.
             *
             * The flags are not compared, so copies of one domain with different flags
             * compare equal and are merged when the index is written.
             */
            fun compare(a: Int, b: Int): Int {
                val aStart = starts[a]
                val bStart = starts[b]
                val commonLength = minOf(lengths[a], lengths[b])
                for (index in 0 until commonLength) {
                    val difference = (bytes[aStart + index].toInt() and 0xFF) -
                        (bytes[bStart + index].toInt() and 0xFF)
                    if (difference != 0) return difference
                }
                // A domain that is a prefix of the other sorts first. Since domains are reversed,
                // moc sorts before moc.elpmaxe.
                return lengths[a] - lengths[b]
            }
        }

        /**
         * Reads every rule line of [file]: blank lines and comments are skipped, a leading
         * `.` or `+.` marks a suffix rule, and each domain is stored lowercased and reversed.
         */
        @Throws(IOException::class)
        private fun loadDomainEntries(file: File): DomainEntries {
            val entries = DomainEntries(file.length())
            var line = ByteArray(256)
            var lineLength = 0
            var firstLine = true
            val carriageReturn: Byte = 13
            val space: Byte = 32
            val tab: Byte = 9
            val hash: Byte = 35
            val slash: Byte = 47
            val dot: Byte = 46
            val plus: Byte = 43

            // Collects one line across chunk boundaries.
            fun append(source: ByteArray, offset: Int, length: Int) {
                if (lineLength + length > line.size) {
                    line = line.copyOf(maxOf(line.size * 2, lineLength + length))
                }
                System.arraycopy(source, offset, line, lineLength, length)
                lineLength += length
            }

            fun takeLine() {
                var end = lineLength
                lineLength = 0
                // Lines are split on LF, and a trailing CR from CRLF files is dropped.
                if (end > 0 && line[end - 1] == carriageReturn) end--
                var start = 0
                while (start < end && (line[start] == space || line[start] == tab)) start++
                while (end > start && (line[end - 1] == space || line[end - 1] == tab)) end--
                if (firstLine) {
                    firstLine = false
                    // A UTF-8 byte order mark before the first line is skipped.
                    if (end - start >= 3 && line[start] == 0xEF.toByte()
                        && line[start + 1] == 0xBB.toByte() && line[start + 2] == 0xBF.toByte()) {
                        start += 3
                    }
                }
                // Lines starting with # or // are comments.
                if (start == end || line[start] == hash) return
                val lineSize = end - start
                if (lineSize >= 2 && line[start] == slash && line[start + 1] == slash) return
                entries.reserve(lineSize)
                val bytes = entries.bytes
                val used = entries.used
                var write = used
                // Inner spaces are removed and tabs are kept. A to Z are lowercased, as the query
                // is.
                while (start < end) {
                    val value = line[start]
                    if (value != space) {
                        bytes[write] = lowercaseAscii(value)
                        write++
                    }
                    start++
                }
                var domainLength = write - used
                // Once spaces are removed, lines of one or two bytes are skipped.
                if (domainLength > 2) {
                    val first = bytes[used]
                    val domainStart: Int
                    // Flag 2 marks a suffix rule and flag 1 an exact one, the bits
                    // [Reader.terminalFlags] reports.
                    var flag = 2
                    if (first == dot) {
                        domainStart = used + 1
                        domainLength--
                    } else if (first == plus && bytes[used + 1] == dot) {
                        domainStart = used + 2
                        domainLength -= 2
                    } else {
                        flag = 1
                        domainStart = used
                    }
                    if (domainLength != 0) {
                        // The domain is reversed so that the top-level label comes first, the
                        // order in which [match] walks a host.
                        var low = domainStart
                        var high = domainStart + domainLength - 1
                        while (low < high) {
                            val swap = bytes[low]
                            bytes[low] = bytes[high]
                            bytes[high] = swap
                            low++
                            high--
                        }
                        // The prefix is dropped by moving the domain down, so the space it took is
                        // reused.
                        if (domainStart != used) {
                            System.arraycopy(bytes, domainStart, bytes, used, domainLength)
                        }
                        entries.used = used + domainLength
                        entries.add(used, domainLength, flag)
                    }
                }
            }

            BufferedInputStream(FileInputStream(file), 65536).use { stream ->
                val chunk = ByteArray(65536)
                while (true) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    var lineStart = 0
                    for (index in 0 until read) {
                        if (chunk[index] == 10.toByte()) {
                            append(chunk, lineStart, index - lineStart)
                            takeLine()
                            lineStart = index + 1
                        }
                    }
                    // The unterminated tail of a chunk waits for the next one.
                    if (lineStart < read) append(chunk, lineStart, read - lineStart)
                }
                // A last line without a newline is still read.
                if (lineLength > 0) takeLine()
            }
            return entries
        }

        private fun isAsciiSpace(value: Byte): Boolean {
            val code = value.toInt()
            // Space, plus tab, LF, VT, FF and CR.
            return code == 32 || code in 9..13
        }

        private fun lowercaseAscii(value: Byte): Byte {
            val code = value.toInt()
            // Only A to Z are folded.
            return if (code in 65..90) (code + 32).toByte() else value
        }

        /** A stable merge sort of [order] by domain, with insertion sort for short runs. */
        private fun mergeSort(entries: DomainEntries, order: IntArray, scratch: IntArray, from: Int, to: Int) {
            val size = to - from
            if (size < 2) return
            if (size <= 12) {
                for (index in from + 1 until to) {
                    val value = order[index]
                    var previous = index - 1
                    while (previous >= from && entries.compare(order[previous], value) > 0) {
                        order[previous + 1] = order[previous]
                        previous--
                    }
                    order[previous + 1] = value
                }
                return
            }
            val middle = (from + to) ushr 1
            mergeSort(entries, order, scratch, from, middle)
            mergeSort(entries, order, scratch, middle, to)
            // Halves already in order need no merge.
            if (entries.compare(order[middle - 1], order[middle]) <= 0) return
            // Only the left half is copied out. The right half is read in place, since the output
            // never overtakes it.
            System.arraycopy(order, from, scratch, from, middle - from)
            var left = from
            var right = middle
            var out = from
            while (left < middle && right < to) {
                // Taking from the left on ties keeps the sort stable.
                if (entries.compare(scratch[left], order[right]) <= 0) {
                    order[out] = scratch[left]
                    left++
                } else {
                    order[out] = order[right]
                    right++
                }
                out++
            }
            while (left < middle) {
                order[out] = scratch[left]
                left++
                out++
            }
        }

        private fun sortEntries(entries: DomainEntries, order: IntArray) {
            mergeSort(entries, order, IntArray(order.size), 0, order.size)
        }

        /** Sorts and merges the entries, builds the trie level by level and writes [file]. */
        @Throws(IOException::class)
        private fun writeIndex(entries: DomainEntries, file: File, stamp: SourceStamp?) {
            fun align8(value: Long): Long = (value + 7) and 7L.inv()

            val count = entries.count
            val order = IntArray(count) { it }
            sortEntries(entries, order)
            val flags = entries.flags
            // Copies of one domain are merged into one entry carrying all of their flags.
            var unique = 0
            var entryCount = 0L
            for (index in 0 until count) {
                val entry = order[index]
                // Sorting puts copies of one domain side by side.
                if (unique > 0 && entries.compare(order[unique - 1], entry) == 0) {
                    val kept = order[unique - 1]
                    val keptFlags = flags[kept].toInt()
                    // Only flags new to the entry count. example.com listed exactly and as
                    // .example.com counts 2, while the same suffix rule listed twice counts 1.
                    entryCount += Integer.bitCount(keptFlags.inv() and flags[entry].toInt())
                    flags[kept] = (flags[entry].toInt() or keptFlags).toByte()
                    continue
                }
                order[unique] = entry
                entryCount++
                unique++
            }
            if (unique == 0) throw IOException("domain list has no usable entries")
            // Every node of a level owns at least one entry, so a level has at most [unique]
            // nodes, at two ints each.
            if (unique * 2L > Int.MAX_VALUE) throw IOException("domain list is too large")
            val bytes = entries.bytes
            val starts = entries.starts
            val lengths = entries.lengths
            // Each node of a level is a range of sorted entries, two ints a node.
            var ranges = IntArray(unique * 2)
            ranges[0] = 0
            ranges[1] = unique
            var nextRanges = IntArray(unique * 2)
            val bits = BitBuilder()
            // There are never more edges than stored bytes.
            val labels = ByteArray(entries.used)
            var terminal = ByteArray(unique / 2 + 16)
            var nodeCount = 0L
            var depth = 0
            var edgeCount = 0
            var levelNodes = 1
            while (levelNodes > 0) {
                var nextLevelNodes = 0
                for (node in 0 until levelNodes) {
                    var from = ranges[node * 2]
                    val to = ranges[node * 2 + 1]
                    var flag: Byte = 0
                    if (from < to) {
                        val entry = order[from]
                        // Sorting puts a domain before the ones it prefixes. An entry that ends at
                        // this node is therefore first in its range, and after merging there is at
                        // most one.
                        if (lengths[entry] == depth) {
                            flag = flags[entry]
                            from++
                        }
                    }
                    val terminalIndex = (nodeCount ushr 2).toInt()
                    if (terminalIndex >= terminal.size) {
                        terminal = terminal.copyOf(maxOf(terminal.size * 2, terminalIndex + 1))
                    }
                    terminal[terminalIndex] = (terminal[terminalIndex].toInt()
                        or (flag.toInt() shl ((nodeCount and 3L).toInt() * 2))).toByte()
                    nodeCount++
                    while (from < to) {
                        val label = bytes[starts[order[from]] + depth]
                        val childFrom = from
                        while (from < to && bytes[starts[order[from]] + depth] == label) from++
                        bits.push(true)
                        labels[edgeCount] = label
                        // Each child becomes a node of the next level in this order, which gives
                        // the breadth-first numbering.
                        nextRanges[nextLevelNodes * 2] = childFrom
                        nextRanges[nextLevelNodes * 2 + 1] = from
                        nextLevelNodes++
                        edgeCount++
                    }
                    // One bit per child, then a zero that closes the node.
                    bits.push(false)
                }
                depth++
                val swap = nextRanges
                nextRanges = ranges
                ranges = swap
                levelNodes = nextLevelNodes
            }
            val bitCount = bits.count
            if (bitCount != 2L * nodeCount - 1 || edgeCount.toLong() != nodeCount - 1) {
                throw IOException("LOUDS shape is inconsistent")
            }
            if (bitCount > 0xFFFF_FFFFL) throw IOException("domain list is too large")
            val terminalBytes = terminal.copyOf(((nodeCount + 3) / 4).toInt())
            val wordCount = bits.wordCount
            // Rank sample k holds the ones before bit 128k, and one more sample holds the total.
            // So 300 bits give samples at 0, 128 and 256, and the total at index 3.
            val rankSampleCount = ((bitCount + 127) / 128 + 1).toInt()
            val rankSamples = IntArray(rankSampleCount)
            var ones = 0L
            var sample = 0
            while (sample * 128L < bitCount) {
                rankSamples[sample] = ones.toInt()
                var word = sample * 2
                val wordEnd = minOf(word + 2, wordCount)
                while (word < wordEnd) {
                    ones += java.lang.Long.bitCount(bits.words[word])
                    word++
                }
                sample++
            }
            rankSamples[sample] = ones.toInt()
            if (ones != nodeCount - 1) throw IOException("LOUDS one-bit count does not match edges")
            val select0SampleCount = ((nodeCount + 15) / 16).toInt()
            val select0Samples = IntArray(select0SampleCount)
            var zeros = 0L
            for (position in 0L until bitCount) {
                if (!bits.bit(position)) {
                    // Every 16th zero is sampled by position.
                    if (zeros and 15L == 0L) select0Samples[(zeros ushr 4).toInt()] = position.toInt()
                    zeros++
                }
            }
            if (zeros != nodeCount) throw IOException("LOUDS zero-bit count does not match nodes")
            // Every table starts on an 8-byte boundary, which [validateLayout] requires.
            val loudsOffset = align8(HEADER_SIZE.toLong())
            val loudsSize = 8L * wordCount
            val labelsOffset = align8(loudsOffset + loudsSize)
            val terminalOffset = align8(edgeCount + labelsOffset)
            val rankOffset = align8(terminalOffset + terminalBytes.size)
            val rankSize = rankSampleCount.toLong() * 4
            val select0Offset = align8(rankOffset + rankSize)
            val select0Size = select0SampleCount.toLong() * 4
            val fileSize = align8(select0Offset + select0Size)
            if (fileSize > Int.MAX_VALUE) throw IOException("domain list is too large")
            val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            header.put(MAGIC)
            header.putInt(VERSION)
            header.putInt(HEADER_SIZE)
            // Written in the order [validateLayout] reads them from offset 16. A missing stamp is
            // written as zeros, and the last field is zero.
            val fields = longArrayOf(
                nodeCount, bitCount, rankSampleCount.toLong(), select0SampleCount.toLong(),
                loudsOffset, labelsOffset, terminalOffset, rankOffset, select0Offset, fileSize,
                entryCount, stamp?.size ?: 0L, stamp?.modified ?: 0L, 0L
            )
            for (field in fields) header.putLong(field)
            header.flip()
            val loudsBuffer = ByteBuffer.allocate(loudsSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            for (index in 0 until wordCount) loudsBuffer.putLong(bits.words[index])
            loudsBuffer.flip()
            val rankBuffer = ByteBuffer.allocate(rankSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            for (index in 0 until rankSampleCount) rankBuffer.putInt(rankSamples[index])
            rankBuffer.flip()
            val select0Buffer = ByteBuffer.allocate(select0Size.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            for (index in 0 until select0SampleCount) select0Buffer.putInt(select0Samples[index])
            select0Buffer.flip()
            RandomAccessFile(file, "rw").use { output ->
                output.setLength(0L)
                output.setLength(fileSize)
                val channel = output.channel

                @Throws(IOException::class)
                fun writeAt(position: Long, buffer: ByteBuffer) {
                    var at = position
                    // A positional write may be partial, so it repeats until the buffer is empty.
                    while (buffer.hasRemaining()) {
                        at += channel.write(buffer, at)
                    }
                }

                writeAt(0L, header)
                writeAt(loudsOffset, loudsBuffer)
                writeAt(labelsOffset, ByteBuffer.wrap(labels, 0, edgeCount))
                writeAt(terminalOffset, ByteBuffer.wrap(terminalBytes))
                writeAt(rankOffset, rankBuffer)
                writeAt(select0Offset, select0Buffer)
                // Flushed to storage before the file is moved over the destination.
                channel.force(false)
            }
        }

        private val MAGIC = "KLLOUDS1".toByteArray(Charsets.ISO_8859_1)
        // The file format version; a file of another version is refused.
        private const val VERSION = 3
        private const val HEADER_SIZE = 128

        /**
         * Meant for non-negative values.
         */
        private fun ceilDiv(value: Long, divisor: Long): Long = (value / divisor) + if (value % divisor != 0L) 1 else 0
    }
}
