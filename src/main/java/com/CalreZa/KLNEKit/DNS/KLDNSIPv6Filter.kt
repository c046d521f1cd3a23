package com.CalreZa.KLNEKit.DNS

import java.io.ByteArrayOutputStream

// Removes AAAA records and the ipv6hint parameter of SVCB/HTTPS records from a DNS message.
// Kept records are re-encoded: each name is written out in full, or as a pointer to the first
// question name at offset 12 when it equals that name, since compression pointers into the
// original message no longer hold once records are dropped.
object KLDNSIPv6Filter {

    private const val TYPE_AAAA = 28
    private const val TYPE_SIG = 24
    private const val TYPE_RRSIG = 46
    private const val TYPE_TSIG = 250
    private const val TYPE_SVCB = 64
    private const val TYPE_HTTPS = 65
    private const val SVC_PARAM_IPV6HINT = 6

    // RDATA that is a single name: NS, MD, MF, CNAME, MB, MG, MR, PTR.
    private val ONE_NAME_TYPES = setOf(2, 3, 4, 5, 7, 8, 9, 12)

    private const val QUESTION_NAME_OFFSET = 12
    private const val MAXIMUM_POINTER_HOPS = 32

    class Name(val labels: List<ByteArray>, val next: Int)

    // Returns [message] itself when nothing is removed, a rebuilt copy without AAAA records and
    // ipv6hint params, or null when the message is malformed, carries a SIG or TSIG record, or a
    // changed rrset is covered by an RRSIG.
    fun withoutIPv6(message: ByteArray): ByteArray? {
        /**
         * The header is 12 bytes: id, flags, and four 16-bit section counts.
         */
        if (message.size < 12) return null
        val questions = readUint16(message, 4)
        val sectionCounts = intArrayOf(
            readUint16(message, 6), // answer
            readUint16(message, 8), // authority
            readUint16(message, 10), // additional
        )
        val out = ByteArrayOutputStream(message.size)
        /**
         * The header and questions are copied verbatim, so the first question name stays at offset
         * 12 in the output and writeName can point to it.
         */
        out.write(message, 0, 12)
        var position = 12
        var firstQuestion: List<ByteArray>? = null
        repeat(questions) {
            val name = readName(message, position) ?: return null
            // Each question name is followed by 4 bytes of QTYPE and QCLASS.
            if (name.next + 4 > message.size) return null
            if (firstQuestion == null) firstQuestion = name.labels
            out.write(message, position, (name.next - position) + 4)
            position = name.next + 4
        }
        val questionLabels = firstQuestion?.takeIf { questions > 0 && position > 12 }
        val newCounts = intArrayOf(0, 0, 0)
        val keyedRrsets = HashSet<String>() // rrsets that lost AAAA records or an ipv6hint
        val coveredByRrsig = HashSet<String>() // rrsets covered by an RRSIG (keyed by the covered type)
        var sawSigRecord = false
        var removedAny = false
        for (sectionIndex in 0 until 3) {
            var section = sectionCounts[sectionIndex]
            while (section-- > 0) {
                val name = readName(message, position) ?: return null
                val headerStart = name.next
                // The fixed record header after the name is 10 bytes: type 2, class 2, ttl 4,
                // rdlength 2.
                position = name.next + 10
                if (position > message.size) return null
                val type = readUint16(message, name.next)
                val klass = readUint16(message, name.next + 2)
                val rdataLength = readUint16(message, name.next + 8)
                val rdataStart = position
                position += rdataLength
                if (position > message.size) return null
                when (type) {
                    TYPE_SIG -> sawSigRecord = true
                    TYPE_RRSIG -> {
                        // The fixed RRSIG part is 18 bytes before the signer name. Its first 2
                        // bytes are the type covered, so the key matches the rrsetKey of the
                        // signed rrset.
                        if (rdataLength < 18) return null
                        coveredByRrsig.add(rrsetKey(name.labels, klass, readUint16(message, rdataStart)))
                    }
                    TYPE_TSIG -> sawSigRecord = true
                }
                if (type == TYPE_AAAA) {
                    // remember the rrset so its signature (if any) can be located afterwards
                    keyedRrsets.add(rrsetKey(name.labels, klass, type))
                    removedAny = true
                    continue
                }
                val rdata = when {
                    // The arguments are prefix bytes, name count and suffix bytes. For example, MX
                    // has a 2-byte preference and 1 name, and SOA has 2 names then 20 bytes of
                    // five 32-bit fields.
                    type in ONE_NAME_TYPES -> namesRData(message, rdataStart, position, 0, 1, 0, questionLabels)
                    type == 15 -> namesRData(message, rdataStart, position, 2, 1, 0, questionLabels) // MX
                    type == 14 -> namesRData(message, rdataStart, position, 0, 2, 0, questionLabels) // MINFO
                    type == 6 -> namesRData(message, rdataStart, position, 0, 2, 20, questionLabels) // SOA
                    type == 33 -> namesRData(message, rdataStart, position, 6, 1, 0, questionLabels) // SRV
                    type == 35 -> naptrRData(message, rdataStart, position, questionLabels) // NAPTR
                    type == 39 -> namesRData(message, rdataStart, position, 0, 1, 0, questionLabels) // DNAME
                    type == TYPE_SVCB || type == TYPE_HTTPS -> {
                        val filtered = svcbWithoutIPv6Hint(message, rdataStart, position) ?: return null
                        if (filtered.second) {
                            keyedRrsets.add(rrsetKey(name.labels, klass, type))
                            removedAny = true
                        }
                        filtered.first
                    }
                    else -> message.copyOfRange(rdataStart, position)
                }
                // A kept record is only counted once its rdata has parsed, so the new counts match
                // what is written.
                if (rdata == null) return null
                newCounts[sectionIndex] += 1
                writeName(out, name.labels, questionLabels)
                out.write(message, headerStart, 8) // type class ttl
                // rdlength is recomputed in big-endian order, because re-encoded names can be
                // longer or shorter than the original compressed ones.
                out.write((rdata.size ushr 8) and 0xff)
                out.write(rdata.size and 0xff)
                out.write(rdata)
            }
        }
        /**
         * This returns the input array itself, so the rebuilt copy is discarded. An unchanged
         * message passes even with SIG, TSIG or RRSIG records.
         */
        if (!removedAny) return message
        if (sawSigRecord) return null // the message carries a SIG or TSIG record
        if (keyedRrsets.any { it in coveredByRrsig }) return null // a signed rrset was changed
        val result = out.toByteArray()
        /**
         * Bit 0x20 of byte 3 is AD. The altered answer no longer carries the data that was
         * authenticated.
         */
        result[3] = (result[3].toInt() and 0x20.inv()).toByte() // clear the AD flag
        for (sectionIndex in 0 until 3) {
            val offset = 6 + sectionIndex * 2
            // Counts are written big-endian at offsets 6, 8 and 10. Dropped AAAA records lower
            // them.
            result[offset] = ((newCounts[sectionIndex] ushr 8) and 0xff).toByte()
            result[offset + 1] = (newCounts[sectionIndex] and 0xff).toByte()
        }
        return result
    }

    // Copies [prefix] bytes, re-encodes [names] names, then copies [suffix] bytes that must end
    // the RDATA exactly.
    private fun namesRData(
        message: ByteArray, start: Int, end: Int, prefix: Int, names: Int, suffix: Int,
        questionLabels: List<ByteArray>?,
    ): ByteArray? {
        var position = start + prefix
        if (position > end) return null
        val out = ByteArrayOutputStream(end - start)
        out.write(message, start, prefix)
        repeat(names) {
            val name = readName(message, position) ?: return null
            if (name.next > end) return null
            writeName(out, name.labels, questionLabels)
            position = name.next
        }
        if (position + suffix != end) return null
        out.write(message, position, suffix)
        return out.toByteArray()
    }

    // NAPTR: order and preference, then the flags, services and regexp strings, then the replacement name
    private fun naptrRData(message: ByteArray, start: Int, end: Int, questionLabels: List<ByteArray>?): ByteArray? {
        var position = start + 4
        if (position > end) return null
        repeat(3) {
            if (position >= end) return null
            // Each NAPTR string is a length byte followed by that many bytes, for example 0x01 'U'
            // takes 2 bytes.
            position += 1 + (message[position].toInt() and 0xff)
            if (position > end) return null
        }
        return namesRData(message, start, end, position - start, 1, 0, questionLabels)
    }

    // The rrset is identified by its owner name (ASCII lower-cased), class and type.
    private fun rrsetKey(labels: List<ByteArray>, klass: Int, type: Int): String {
        val key = StringBuilder()
        for (label in labels) {
            // Only ASCII A-Z are lower-cased, matching DNS case-insensitive name comparison. Other
            // bytes map to chars unchanged.
            for (byte in label) key.append(((byte.toInt() and 0xFF).let { code -> if (code in 'A'.code..'Z'.code) (code + 32) else code } ).toChar())
            key.append('.')
        }
        key.append('|').append(klass).append('|').append(type)
        return key.toString()
    }

    // Returns the SVCB/HTTPS rdata without its ipv6hint param, and whether one was removed.
    private fun svcbWithoutIPv6Hint(message: ByteArray, start: Int, end: Int): Pair<ByteArray, Boolean>? {
        var position = start + 2
        if (position > end) return null
        val out = ByteArrayOutputStream(end - start)
        out.write(message, start, 2) // priority is kept as-is
        val targetName = readName(message, position) ?: return null
        if (targetName.next > end) return null
        // The target name is passed null for the question labels, so it is always written in full
        // without a pointer.
        writeName(out, targetName.labels, null)
        position = targetName.next
        var removedIpv6Hint = false
        while (position < end) {
            if (position + 4 > end) return null
            val key = readUint16(message, position)
            val length = readUint16(message, position + 2)
            if (position + 4 + length > end) return null
            if (key == SVC_PARAM_IPV6HINT) removedIpv6Hint = true
            else out.write(message, position, 4 + length)
            position += 4 + length
        }
        return Pair(out.toByteArray(), removedIpv6Hint)
    }

    // Reads a possibly compressed name at [start]; next is the offset right after the name.
    private fun readName(message: ByteArray, start: Int): Name? {
        val labels = ArrayList<ByteArray>()
        var position = start
        var followPoint = -1 // offset just past the first pointer followed
        var hops = 0
        while (position < message.size) {
            val length = message[position].toInt() and 0xff
            // next is the offset after the first pointer when one was followed, because the labels
            // after it live elsewhere in the message.
            if (length == 0) return Name(labels, if (followPoint >= 0) followPoint else position + 1)
            when (length and 0xc0) {
                0xc0 -> {
                    // The hop limit stops pointer loops, such as a pointer to its own offset, from
                    // spinning forever.
                    if (position + 1 >= message.size || ++hops > MAXIMUM_POINTER_HOPS) return null
                    if (followPoint < 0) followPoint = position + 2
                    position = ((length and 0x3f) shl 8) or (message[position + 1].toInt() and 0xff)
                }
                0x00 -> {
                    if (position + 1 + length > message.size) return null
                    labels += message.copyOfRange(position + 1, position + 1 + length)
                    position += 1 + length
                }
                else -> return null // 0x40 and 0x80 label prefixes are reserved
            }
        }
        return null
    }

    private fun writeName(out: ByteArrayOutputStream, labels: List<ByteArray>, questionLabels: List<ByteArray>?) {
        // The two bytes 0xC0 0x0C form a pointer to offset 12. Label bytes must match exactly, so
        // a name differing only in case is written in full.
        if (questionLabels != null && labels.size == questionLabels.size &&
            labels.indices.all { labels[it].contentEquals(questionLabels[it]) }) {
            out.write(0xc0)
            out.write(QUESTION_NAME_OFFSET)
            return
        }
        for (label in labels) {
            // readName only accepts label lengths up to 63, so the length fits in a single byte.
            out.write(label.size)
            out.write(label)
        }
        out.write(0)
    }

    /**
     * The caller must ensure offset + 1 is within the message.
     */
    private fun readUint16(message: ByteArray, offset: Int): Int =
        ((message[offset].toInt() and 0xff) shl 8) or (message[offset + 1].toInt() and 0xff)
}
