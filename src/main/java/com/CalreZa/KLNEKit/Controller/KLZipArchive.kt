package com.CalreZa.KLNEKit.Controller

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.zip.CRC32
import java.util.zip.Deflater

/** Writes a ZIP archive into memory, in order, one entry at a time.
 *
 *  Entries are deflate-compressed via java.util.zip.Deflater, configured with nowrap=true so the zlib
 *  wrapper is omitted; the output then contains only the raw DEFLATE blocks that go into the entry's
 *  data. The Deflater uses native memory outside the Java heap, so end() is called after each entry in
 *  all paths (including exceptions).
 *
 *  If an individual entry does not compress to fewer bytes than the raw input, or the payload is empty,
 *  the entry falls back to STORED - the deflated bytes are discarded and the original bytes are written.
 *
 *  The [finish] call produces the complete archive as a ByteArray. Once finished, further
 *  [addEntry] calls return false without writing. */
internal class KLZipArchive {

    /**
     * Fields hold everything the central directory record needs, because that record is written
     * only in finish().
     */
    private class Entry(val name: ByteArray, val crc: Long, val method: Int, val time: Int, val date: Int, val compressed: Int, val uncompressed: Int, val offset: Int)

    private val body = ByteArrayOutputStream()
    private val entries = mutableListOf<Entry>()
    /**
     * Names already added, so a duplicate is rejected before any bytes are written.
     */
    private val names = mutableSetOf<String>()
    private var finished = false

    /** Adds a text entry. Returns false if the archive has already been finished or the name is invalid
     *  or duplicated. */
    fun addEntry(name: String, text: String): Boolean =
        addEntry(name, text.toByteArray(Charsets.UTF_8))

    /** Adds a byte-array entry. Returns false if the archive has already been finished or the name is
     *  invalid or duplicated. The entry is attempted to be deflate-compressed; it falls back to STORED
     *  if compression does not reduce the size or if the input is empty. */
    fun addEntry(name: String, bytes: ByteArray?): Boolean {
        if (finished || name.isEmpty() || name in names) return false
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        // The name length goes into a 16-bit header field, so longer names cannot be stored.
        if (nameBytes.size > 0xFFFF) return false
        val data = bytes ?: ByteArray(0)
        // The CRC always covers the uncompressed bytes, whichever method is chosen.
        val crc = CRC32().apply { update(data) }.value

        val compressionMethod: Int
        val finalBytes: ByteArray
        if (data.isEmpty()) {
            compressionMethod = METHOD_STORED
            finalBytes = data
        } else {
            val deflated = rawDeflate(data)
            // An empty deflate result, or one no smaller than the input, is stored raw, so an
            // entry never grows.
            if (deflated.isEmpty() || deflated.size >= data.size) {
                compressionMethod = METHOD_STORED
                finalBytes = data
            } else {
                compressionMethod = METHOD_DEFLATED
                finalBytes = deflated
            }
        }

        // Modification date and time in MS-DOS encoding.
        val cal = GregorianCalendar()
        // MS-DOS dates start at 1980, so earlier clock values are clamped to it.
        val year = maxOf(cal.get(Calendar.YEAR), 1980)
        // Calendar.MONTH is zero-based, hence the +1.
        val date = ((year - 1980) shl 9) or ((cal.get(Calendar.MONTH) + 1) shl 5) or cal.get(Calendar.DAY_OF_MONTH)
        // DOS time keeps seconds in 2-second steps; e.g. 14:30:45 gives (14 shl 11) or (30 shl 5)
        // or 22 = 29654.
        val time = (cal.get(Calendar.HOUR_OF_DAY) shl 11) or (cal.get(Calendar.MINUTE) shl 5) or (cal.get(Calendar.SECOND) / 2)

        // This local header offset is saved so the central directory can point back to it.
        val offset = body.size()
        write32(LOCAL_HEADER_SIGNATURE)
        write16(VERSION)
        // Only bit 11 is set, marking the name as UTF-8: the CRC and sizes are known before writing,
        // so no data descriptor follows the data.
        write16(0x0800)
        write16(compressionMethod)
        write16(time)
        write16(date)
        write32(crc)
        write32(finalBytes.size.toLong())
        write32(data.size.toLong())
        write16(nameBytes.size)
        write16(0)
        body.write(nameBytes)
        body.write(finalBytes)
        entries.add(Entry(nameBytes, crc, compressionMethod, time, date, finalBytes.size, data.size, offset))
        names.add(name)
        return true
    }

    /** Runs raw DEFLATE (nowrap - no zlib header/trailer) over the given bytes. The Deflater is
     *  ended in the finally block so native memory is released even if deflate() throws. */
    private fun rawDeflate(bytes: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, /*nowrap=*/true)
        try {
            deflater.setInput(bytes)
            deflater.finish()
            val out = ByteArrayOutputStream(bytes.size)
            val buf = ByteArray(16384)
            while (!deflater.finished()) {
                val len = deflater.deflate(buf)
                // Stops the loop if deflate returns nothing before finished() becomes true.
                if (len <= 0) break
                out.write(buf, 0, len)
            }
            return out.toByteArray()
        } finally {
            deflater.end()
        }
    }

    private fun write16(value: Int) {
        // Only the low 16 bits are kept, in little-endian order as ZIP requires.
        body.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort()).array())
    }

    private fun write32(value: Long) {
        // Only the low 32 bits are kept; e.g. a CRC of 0xFFFFFFFF becomes Int -1 but yields the
        // same four bytes.
        body.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array())
    }

    /** Appends the central directory and returns the complete archive. Once finished, later addEntry
     *  calls return false. If [finish] is called again, it returns the same bytes without adding a new
     *  central directory. */
    fun finish(): ByteArray {
        if (finished) return body.toByteArray()
        finished = true
        // The central directory starts right after the last entry's data, and the end record
        // stores this offset.
        val centralStart = body.size()
        for (entry in entries) {
            write32(CENTRAL_HEADER_SIGNATURE)
            // Version made by and version needed are both 20, that is, ZIP 2.0.
            write16(VERSION)
            write16(VERSION)
            write16(0x0800)
            write16(entry.method)
            write16(entry.time)
            write16(entry.date)
            write32(entry.crc)
            write32(entry.compressed.toLong())
            write32(entry.uncompressed.toLong())
            write16(entry.name.size)
            // Extra field length, comment length, disk number and internal attributes are 0, and
            // external attributes are the 32-bit 0 below.
            write16(0)
            write16(0)
            write16(0)
            write16(0)
            write32(0)
            write32(entry.offset.toLong())
            body.write(entry.name)
        }
        val centralSize = body.size() - centralStart
        write32(END_OF_CENTRAL_DIRECTORY_SIGNATURE)
        // Single-disk archive: both disk numbers are 0, and the per-disk and total entry counts
        // are equal.
        write16(0)
        write16(0)
        write16(entries.size)
        write16(entries.size)
        write32(centralSize.toLong())
        write32(centralStart.toLong())
        // The archive has no comment.
        write16(0)
        return body.toByteArray()
    }

    /**
     * Bytes written so far; before finish() this excludes the central directory and end record.
     */
    fun getCurrentSize(): Int = body.size()

    private companion object {
        const val LOCAL_HEADER_SIGNATURE = 0x04034B50L
        const val CENTRAL_HEADER_SIGNATURE = 0x02014B50L
        const val END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054B50L
        const val VERSION = 20
        const val METHOD_STORED = 0
        const val METHOD_DEFLATED = 8
    }
}
