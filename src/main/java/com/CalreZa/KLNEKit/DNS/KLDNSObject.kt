/*
 * Parses a DNS wire-format message into header fields, questions, answers and authorities, and can
 * write it back out with an EDNS Client Subnet option added to the additional section. The byte
 * constructor walks the packet once with a running offset, and each parsed item reports how many
 * bytes it used. Additional records stay as raw byte slices so OPT records can be rewritten later.
 * The string constructor builds a one-question recursive query instead. toData returns the parsed
 * bytes untouched unless ecsSubnet is set; otherwise it writes the header, the questions and the
 * subnet-adjusted additional records.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.then
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlin.math.min
import kotlin.random.Random

class KLDNSObject: Any {
    companion object {
        /**
         * Limits how many compression pointers getDomain and readName follow for one name, so a
         * pointer loop ends instead of recursing without bound.
         */
        private const val DNS_MAX_COMPRESSION_DEPTH = 10

        private const val EDNS_OPT_TYPE = 41

        /**
         * Advertised UDP payload size, written into the class field of an OPT record that
         * ednsClientSubnetRecord creates.
         */
        private const val EDNS_UDP_PAYLOAD_SIZE = 4096

        private const val EDNS_CLIENT_SUBNET_OPTION = 8
    }

    /**
     * Result of readName: the dotted name, the offset where parsing resumes after the name, and
     * the name re-encoded as labels with every pointer expanded, ending in a zero byte.
     */
    class DNSNameResult(
        val name: String,
        val nextOffset: Int,
        val wire: ByteArray
    )

    /**
     * Raw bytes of each parsed additional record, from owner name to end of RDATA, kept so OPT
     * records can be edited and written out again.
     */
    private val additionalRecords = ArrayList<ByteArray>()

    /**
     * Bytes the message was parsed from, or null for a built query; toData returns these as they
     * are when no subnet is requested.
     */
    private var oriData: ByteArray? = null

    /**
     * Address with an optional "/prefix". When non-blank, toData rebuilds the message; a value
     * that does not parse adds no option but still forces the rebuild.
     */
    var ecsSubnet: String? = null

    var type: KLDNSObjectType

    var qdCount: Int

    var anCount: Int

    var questions: ArrayList<KLDNSQuestion>

    var answers: ArrayList<KLDNSAnswer>? = null

    var nsCount: Int

    var authorities: ArrayList<KLDNSAnswer>

    var arCount: Int

    /**
     * Cached unsigned value of id; -1 means not yet computed, and every id assignment resets it.
     */
    private var idNum: Int = -1

    var id: ByteArray = Random.nextBytes(2)
        get() = field
        set(value: ByteArray) {
            // Copies, so later changes to the caller's array do not alter the id.
            field = value.copyOf()

            if (value.size == 2) {
                // Writes the new id into a fresh copy of the original bytes so that toData's
                // passthrough carries it. In the byte constructor this runs after oriData is set,
                // so oriData ends up a copy of the input.
                oriData = oriData?.copyOf()?.also { newData ->
                    if (newData.size >= 2) {
                        value.copyInto(newData, 0, 0, 2)
                    }
                }
            }

            idNum = -1
        }

    var flag: Int = -1

    var rcode: Int = 0

    var tc: Boolean = false

    var rd: Boolean = false

    constructor(data: ByteArray) {
        flag = -1

        type = KLDNSObjectType.Query

        questions = arrayListOf()

        authorities = arrayListOf()

        if (data.size < 12) {
            throw Exception("DNS packet too short")
        }

        oriData = data

        id = data.copyOfRange(0, 2)

        flag = KLUtils.byteToUint16(data.copyOfRange(2, 4))
        // The low four bits are the response code; 0x8000 is the QR bit, 0x0200 is TC and 0x0100
        // is RD.
        rcode = flag and 0x0F
        type = if ((flag and 0x8000) != 0) KLDNSObjectType.Response else KLDNSObjectType.Query
        tc = ((flag and 0x0200) != 0)
        rd = ((flag and 0x0100) != 0)

        qdCount = KLUtils.byteToUint16(data.copyOfRange(4, 6))
        anCount = KLUtils.byteToUint16(data.copyOfRange(6, 8))
        nsCount = KLUtils.byteToUint16(data.copyOfRange(8, 10))
        arCount = KLUtils.byteToUint16(data.copyOfRange(10, 12))

        // Running offset into the packet; each parsed item adds its dataLen, which covers its name
        // and fixed fields.
        var lengthMax = 12

        for (i in 0 until qdCount) {
            // A question that cannot be read aborts the whole parse.
            val question = buildQuestion(data, lengthMax) ?: throw Exception("Question Parser Fail")
            questions.add(question)
            lengthMax += question.dataLen
        }

        if (anCount != 0) {
            val answers = ArrayList<KLDNSAnswer>()

            for (i in 0 until anCount) {
                // Stops early if the packet ends before anCount answers, so answers can hold fewer
                // entries than anCount says.
                if (lengthMax == data.size) {
                    break
                }
                val answer = buildAnswer(data, lengthMax)
                lengthMax += answer.dataLen
                answers.add(answer)
            }

            this.answers = answers
        }

        var index = 0

        while (index < nsCount) {
            // Same early stop for authorities and additional records, using >= so an offset past
            // the end also stops.
            if (lengthMax >= data.size) {
                break
            }

            val record = buildAnswer(data, lengthMax)
            lengthMax += record.dataLen
            authorities.add(record)
            index++
        }

        index = 0

        while (index < arCount) {
            if (lengthMax >= data.size) {
                break
            }

            // The record is parsed only to learn its length; just its raw bytes are kept.
            val record = buildAnswer(data, lengthMax)
            val newPos = lengthMax + record.dataLen
            additionalRecords.add(data.copyOfRange(lengthMax, newPos))
            lengthMax = newPos
            index++
        }
    }

    /**
     * Builds a new query for domain: flag 0x0100 sets only RD, with one question whose form isSvcb
     * selects.
     */
    constructor(domain: String, isSvcb: Boolean = false) {
        flag = -1

        type = KLDNSObjectType.Query

        questions = arrayListOf()

        authorities = arrayListOf()

        flag = 0x0100
        qdCount = 1
        anCount = 0
        nsCount = 0
        arCount = 0
        questions.add(KLDNSQuestion(domain, isSvcb))
    }

    fun carriesClientSubnet(): Boolean {
        // Checks the records toData would emit, so a valid ecsSubnet makes this true even if the
        // parsed packet carried no subnet option.
        return additionalRecordsWithECS().any { record ->
            isEDNSOPTRecord(record) && options(record).any {
                it.component1() == EDNS_CLIENT_SUBNET_OPTION
            }
        }
    }

    fun getRecordType(): KLDNSRecordType {
        return questions.firstOrNull()?.getRecordType() ?: KLDNSRecordType.Unknown
    }

    fun idNum(): Int {
        if (idNum == -1) {
            idNum = KLUtils.byteToUint16(id)
        }

        return idNum
    }

    fun toData(): ByteArray {
        val oriData = this.oriData
        val ecs = ecsSubnet?.takeIf(String::isNotBlank)
        // A null or blank ecsSubnet adds nothing, so the parsed bytes are returned unchanged.
        if (oriData != null && ecs == null) {
            return oriData
        }
        val records = additionalRecordsWithECS()
        var answer = byteArrayOf()

        answer += id
        answer += KLUtils.byteFromUint16(flag)
        answer += KLUtils.byteFromUint16(qdCount)
        answer += KLUtils.byteFromUint16(anCount)
        answer += KLUtils.byteFromUint16(nsCount)
        // The additional count follows the list actually written, which can hold one more OPT
        // record than arCount.
        answer += KLUtils.byteFromUint16(records.size)

        questions.forEach {
            // Questions parsed from bytes are written with toEchoData, built ones with toData.
            answer += (if (this.oriData != null) it.toEchoData() else it.toData())
        }

        records.forEach {
            answer += it
        }

        return answer
    }

    /**
     * Ignores ecsSubnet and always rebuilds, removing Client Subnet options from every OPT record
     * while keeping their other options.
     */
    fun toDataWithoutClientSubnet(): ByteArray {
        val records = additionalRecords.map { record ->
            if (!isEDNSOPTRecord(record)) {
                record
            } else {
                val options = optionsWithout(record, EDNS_CLIENT_SUBNET_OPTION)
                // The first nine bytes of an OPT record are root name, type, class and TTL;
                // RDLENGTH is recomputed for the reduced option list.
                record.copyOfRange(0, 9) + KLUtils.byteFromUint16(options.size) + options
            }
        }
        var answer = byteArrayOf()

        answer += id
        answer += KLUtils.byteFromUint16(flag)
        answer += KLUtils.byteFromUint16(qdCount)
        answer += KLUtils.byteFromUint16(anCount)
        answer += KLUtils.byteFromUint16(nsCount)
        answer += KLUtils.byteFromUint16(records.size)

        questions.forEach {
            answer += (if (this.oriData != null) it.toEchoData() else it.toData())
        }

        records.forEach {
            answer += it
        }

        return answer
    }

    /**
     * Only the first OPT record gets its subnet option replaced; any later OPT record is left as
     * it is. If none exists, a new OPT record is appended. With no valid subnet the stored list is
     * returned as it is.
     */
    private fun additionalRecordsWithECS(): List<ByteArray> {
        val option = ednsClientSubnetOption() ?: return additionalRecords
        var replacedExistingOPT = false
        val records = additionalRecords.map { record ->
            if (replacedExistingOPT || !isEDNSOPTRecord(record)) {
                record
            } else {
                replacedExistingOPT = true
                mergeEDNSOption(record, option)
            }
        }.toMutableList()

        if (!replacedExistingOPT) {
            records.add(ednsClientSubnetRecord(option))
        }

        return records
    }

    private fun ednsClientSubnetRecord(option: ByteArray): ByteArray {
        // Layout: root name byte 0, type 41, payload size 4096 in the class field, a zero TTL
        // (extended rcode, version and flags), then RDLENGTH and the single option.
        return byteArrayOf(0) +
            KLUtils.byteFromUint16(EDNS_OPT_TYPE) +
            KLUtils.byteFromUint16(EDNS_UDP_PAYLOAD_SIZE) +
            byteArrayOf(0, 0, 0, 0) +
            KLUtils.byteFromUint16(option.size) +
            option
    }

    /**
     * Encodes ecsSubnet as option code, length, family, source prefix, scope prefix 0 and the
     * address cut to the prefix. Returns null for an empty value, a non-IP address or a bad
     * prefix.
     */
    private fun ednsClientSubnetOption(): ByteArray? {
        val subnet = ecsSubnet?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val parts = subnet.split("/", limit = 2)
        val address = parts[0]
        if (!KLUtils.isIPv4(address) && !KLUtils.isIPv6(address)) {
            return null
        }

        // Any failure to turn the literal into raw bytes yields null, not an exception.
        val addressBytes = runCatching { InetAddress.getByName(address).address }.getOrNull() ?: return null
        val maxBits = when (addressBytes.size) {
            4 -> 32
            16 -> 128
            else -> return null
        }
        val prefixPart = parts.getOrNull(1)
        // With no prefix the full width is used: 32 bits for IPv4, 128 for IPv6.
        val prefixLength = if (prefixPart == null) {
            maxBits
        } else {
            // Prefix must be 1 to 3 ASCII digits
            prefixPart.takeIf { it.length in 1..3 && it.all { c -> c in '0'..'9' } }?.toInt() ?: return null
        }
        // Rejects prefixes wider than the family, such as 33 on an IPv4 address.
        if (prefixLength !in 0..maxBits) {
            return null
        }

        // Keeps ceil(prefix/8) bytes and clears the bits past the prefix in the last one. A prefix
        // of 25 keeps four bytes and masks the fourth with 0x80; a prefix of 0 keeps none.
        val prefixBytes = addressBytes.copyOfRange(0, (prefixLength + 7) / 8)
        val remainingBits = prefixLength % 8
        if (remainingBits != 0 && prefixBytes.isNotEmpty()) {
            val mask = (0xFF shl (8 - remainingBits)) and 0xFF
            prefixBytes[prefixBytes.lastIndex] = (prefixBytes.last().toInt() and mask).toByte()
        }

        // Family 1 is IPv4 and 2 is IPv6.
        val family = if (addressBytes.size == 4) 1 else 2
        val optionData = KLUtils.byteFromUint16(family) + byteArrayOf(prefixLength.toByte(), 0) + prefixBytes
        return KLUtils.byteFromUint16(EDNS_CLIENT_SUBNET_OPTION) + KLUtils.byteFromUint16(optionData.size) + optionData
    }

    /**
     * Drops any existing subnet option and appends the new one after the rest; records shorter
     * than the 11-byte fixed part come back unchanged.
     */
    private fun mergeEDNSOption(record: ByteArray, option: ByteArray): ByteArray {
        if (record.size < 11) {
            return record
        }

        val options = optionsWithout(record, EDNS_CLIENT_SUBNET_OPTION) + option
        return record.copyOfRange(0, 9) + KLUtils.byteFromUint16(options.size) + options
    }

    /**
     * Matches a record whose owner is the root (a single zero byte) and whose type is 41, with
     * room for the 11-byte fixed part.
     */
    private fun isEDNSOPTRecord(record: ByteArray): Boolean {
        return record.size >= 11 &&
            record[0].toInt() == 0 &&
            KLUtils.byteToUint16(record.copyOfRange(1, 3)) == EDNS_OPT_TYPE
    }

    /**
     * Splits OPT RDATA into options, each paired as its code with its full bytes including the
     * four-byte header. RDLENGTH is clamped to the bytes present, and parsing stops at the first
     * option that would run past the end.
     */
    private fun options(record: ByteArray): List<Pair<Int, ByteArray>> {
        if (record.size < 11) {
            return emptyList()
        }

        val rdLength = KLUtils.byteToUint16(record.copyOfRange(9, 11))
        val dataEnd = min(11 + rdLength, record.size)
        val data = record.copyOfRange(11, dataEnd)
        val result = mutableListOf<Pair<Int, ByteArray>>()
        var index = 0

        while (index + 4 <= data.size) {
            val optionCode = KLUtils.byteToUint16(data.copyOfRange(index, index + 2))
            val optionLength = KLUtils.byteToUint16(data.copyOfRange(index + 2, index + 4))
            val optionEnd = index + 4 + optionLength

            if (optionEnd > data.size) {
                break
            }

            result.add(optionCode to data.copyOfRange(index, optionEnd))
            index = optionEnd
        }

        return result
    }

    private fun optionsWithout(record: ByteArray, optionCodeToRemove: Int): ByteArray {
        return options(record)
            .filterNot { (optionCode) -> optionCode == optionCodeToRemove }
            .fold(byteArrayOf()) { result, (_, optionData) -> result + optionData }
    }

    /**
     * Parses one resource record at start. dataLen covers owner name, ten fixed bytes and RDATA,
     * so the caller can step to the next record.
     */
    private fun buildAnswer(data: ByteArray, start: Int): KLDNSAnswer {
        val answer = KLDNSAnswer()
        answer.ofDomain = getDomain(data, start, 0)

        var lengthMax = start

        // Skip the owner name: labels up to the terminating zero, or a compression pointer
        while (true) {
            // A single trailing byte cannot supply a two-byte read, so the scan stops there.
            if (data.size == lengthMax + 1) {
                break
            }

            // Subtracting 0xC000 turns a pointer into its target offset; bytes C0 0C give 12.
            // Plain label bytes give a negative value and fall through to the label length.
            val length = KLUtils.byteToUint16(data.copyOfRange(lengthMax, lengthMax + 2)) - 49152

            if (length >= 12) {
                lengthMax += 2
                break
            }

            val size = KLUtils.byteToUint8(data.copyOfRange(lengthMax, lengthMax + 1))

            if (size == 0) {
                lengthMax += 1
                break
            }

            lengthMax += (size + 1)
        }

        // Type, class, 32-bit TTL and RDLENGTH take ten bytes before RDATA.
        answer.atype = KLUtils.byteToUint16(data.copyOfRange(lengthMax, lengthMax + 2))

        answer.aclass = KLUtils.byteToUint16(data.copyOfRange(lengthMax + 2, lengthMax + 4))

        answer.ttl = KLUtils.byteToUint32(data.copyOfRange(lengthMax + 4, lengthMax + 8))

        answer.rdLength = KLUtils.byteToUint16(data.copyOfRange(lengthMax + 8, lengthMax + 10))
        lengthMax += 10
        val end = lengthMax + answer.rdLength
        answer.rawRData = data.copyOfRange(lengthMax, end)

        // Types 1 and 28 become IPv4 and IPv6 text, 2 and 5 are names, 6 goes to parseSOA. Any
        // other type leaves data null but keeps rawRData.
        when (answer.atype) {
            1 -> {
                val v = data.copyOfRange(lengthMax, lengthMax + 4)
                answer.data = InetAddress.getByAddress(v).hostAddress
            }
            28 -> {
                val v = data.copyOfRange(lengthMax, lengthMax + 16)
                answer.data = InetAddress.getByAddress(v).hostAddress
            }
            2 -> {
                answer.data = getDomain(data, lengthMax, end)
            }
            5 -> {
                answer.data = getDomain(data, lengthMax, end)
            }
            6 -> {
                parseSOA(data, lengthMax, end, answer)
            }
            else -> answer.data = null
        }

        answer.dataLen = (end - start)

        return answer
    }

    /**
     * Reads labels up to a zero byte with no pointer handling, then qtype and qclass; dataLen
     * counts the name, its terminator and four fixed bytes.
     */
    private fun buildQuestion(data: ByteArray, start: Int): KLDNSQuestion? {
        var domain = ""
        var position = start

        while (true) {
            val size = KLUtils.byteToUint8(data.copyOfRange(position, position + 1))

            if (size == 0) {
                break
            }

            val partData = data.copyOfRange(position + 1, position + 1 + size)

            val item = partData.decodeToString()

            domain = domain + ((domain.isEmpty() then "") ?: ".") + item

            position += (size + 1)
        }

        // Steps past the zero terminator.
        position++

        val question = KLDNSQuestion()

        question.qname = domain

        question.echoName = domain

        question.qtype = KLUtils.byteToUint16(data.copyOfRange(position, position + 2))

        position += 2

        question.qclass = KLUtils.byteToUint16(data.copyOfRange(position, position + 2))

        position += 2

        question.dataLen = (position - start)

        return question
    }

    /**
     * Decodes a possibly compressed name into dotted text, following pointers by recursion. A
     * non-zero end stops the loop at that offset, and 0 means no bound. Past the depth limit it
     * returns an empty string.
     */
    private fun getDomain(
        data: ByteArray,
        start: Int,
        end: Int,
        depth: Int = 0
    ): String {
        var domain = ""
        var position = start

        if (depth > DNS_MAX_COMPRESSION_DEPTH) {
            return ""
        }

        while (true) {
            // Stops when fewer than two bytes remain at position.
            if (data.size == position + 1 || data.size < (position + 2)) {
                break
            }

            val compressed = data.copyOfRange(position, position + 2)
            val length = KLUtils.byteToUint16(compressed) - 49152

            // A pointer ends the name: the target's text is appended and the loop exits.
            if (length >= 12) {
                domain += ((domain.isEmpty() then "") ?: ".") + getDomain(data, length, 0, depth + 1)
                break
            }

            if (position + 1 == end) {
                break
            }

            val size = KLUtils.byteToUint8(compressed.copyOfRange(0, 1))

            if (size == 0) {
                break
            }

            val item = data.copyOfRange(position + 1, position + 1 + size).decodeToString()

            domain = domain + ((domain.isEmpty() then "") ?: ".") + item

            position += (size + 1)
        }

        return domain
    }

    /**
     * If either name fails or fewer than 20 bytes remain for the five 32-bit fields, answer keeps
     * data unset.
     */
    private fun parseSOA(
        data: ByteArray,
        start: Int,
        end: Int,
        answer: KLDNSAnswer
    ) {
        val primary = readName(data, start, end) ?: return
        val mailbox = readName(data, primary.nextOffset, end) ?: return
        var position = mailbox.nextOffset
        if (end - position < 20) {
            return
        }
        // Stores RDATA with both names expanded, so it stays valid outside this packet.
        answer.soaUncompressedRData = primary.wire + mailbox.wire +
            data.copyOfRange(position, position + 20)

        val serial = KLUtils.byteToUint32(data.copyOfRange(position, position + 4))
        position += 4
        val refresh = KLUtils.byteToUint32(data.copyOfRange(position, position + 4))
        position += 4
        val retry = KLUtils.byteToUint32(data.copyOfRange(position, position + 4))
        position += 4
        val expire = KLUtils.byteToUint32(data.copyOfRange(position, position + 4))
        position += 4
        val minimum = KLUtils.byteToUint32(data.copyOfRange(position, position + 4))
        answer.soaMinimum = minimum

        // Text form: primary and mailbox names, then serial, refresh, retry, expire and minimum,
        // separated by spaces.
        answer.data = StringBuilder()
            .append(primary.name)
            .append(" ")
            .append(mailbox.name)
            .append(" ")
            .append(serial)
            .append(" ")
            .append(refresh)
            .append(" ")
            .append(retry)
            .append(" ")
            .append(expire)
            .append(" ")
            .append(minimum)
            .toString()
    }

    /**
     * Returns null on a truncated label, a pointer with no second byte, too many jumps, or bytes
     * running out before a terminator. A positive end bounds the labels read here, while pointer
     * targets are read with no bound.
     */
    private fun readName(
        data: ByteArray,
        start: Int,
        end: Int,
        depth: Int = 0
    ): DNSNameResult? {
        if (depth > DNS_MAX_COMPRESSION_DEPTH) return null

        var domain = ""
        var position = start
        val wire = ByteArrayOutputStream()

        while (position < data.size && ((end > 0 && position < end) || end <= 0)) {
            val size = KLUtils.byteToUint8(data.copyOfRange(position, position + 1))

            if (size == 0) {
                wire.write(0)
                return DNSNameResult(domain, position + 1, wire.toByteArray())
            }

            // A pointer has its top two bits set; its low 14 bits across two bytes give the target
            // offset.
            if (size and 0xC0 == 0xC0) {
                if (position + 1 >= data.size) return null

                val pointer = ((size and 0x3F) shl 8) or
                    KLUtils.byteToUint8(data.copyOfRange(position + 1, position + 2))
                val suffix = readName(data, pointer, 0, depth + 1) ?: return null
                domain = if (domain.isEmpty()) {
                    suffix.name
                } else {
                    if (suffix.name.isEmpty()) domain else "$domain.${suffix.name}"
                }
                wire.write(suffix.wire)
                // A pointer ends the name, so parsing resumes two bytes after it.
                return DNSNameResult(domain, position + 2, wire.toByteArray())
            }

            val labelEnd = position + 1 + size
            if (labelEnd > data.size || (end > 0 && labelEnd > end)) return null
            val item = data.copyOfRange(position + 1, labelEnd).decodeToString()
            domain += ((domain.isEmpty() then "") ?: ".") + item
            wire.write(size)
            wire.write(data, position + 1, size)
            position = labelEnd
        }

        return null
    }
}
