/*
 * Models one DNS question entry: a name plus 16-bit type and class, built from a domain string or
 * parsed from wire bytes, and encoded back to wire form. The byte constructor decodes uncompressed
 * labels and records the name it read in echoName and the bytes it consumed in dataLen. toData
 * encodes qname through buildDomainData, by default with randomized ASCII letter case. toEchoData
 * encodes echoName, or qname when it is null, with the case left as it is.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLUtils
import kotlin.random.Random

class KLDNSQuestion {
    var qname: String
    var qtype: Int
    var qclass: Int
    var echoName: String? = null
    /**
     * Bytes consumed by the byte constructor: the encoded name plus four bytes of type and class.
     * It stays 0 for the other constructors.
     */
    var dataLen: Int = 0

    constructor() {
        this.qname = ""
        this.qtype = 1
        this.qclass = 1
    }

    /**
     * qtype 28 asks for IPv6 addresses and 1, the default, for IPv4; qclass stays 1 either way.
     */
    constructor(domain: String, ipv6: Boolean = false) {
        this.qtype = 1
        this.qclass = 1
        this.qname = domain
        if (ipv6) this.qtype = 28
    }

    @Throws(Exception::class)
    constructor(data: ByteArray) {
        this.qname = ""
        this.qtype = 1
        this.qclass = 1
        val labels = mutableListOf<String>()
        var index = 0
        var terminated = false
        while (index < data.size) {
            // Reads one length byte at index and advances index past it, so after the zero
            // terminator index points at qtype.
            val count = KLUtils.byteToUint8(data.copyOfRange(index, ++index))
            if (count == 0) {
                terminated = true
                break
            }
            // Compression pointers (0b11xxxxxx) point at earlier offsets in
            // the whole message, which this parser does not see.
            if ((count and 0xC0) != 0) {
                // The mask also rejects the 0x40 and 0x80 prefixes, so only label lengths 0 to 63
                // get past this check.
                throw Exception("DNS question compression pointer unsupported")
            }
            val end = index + count
            if (end > data.size) {
                throw Exception("DNS question label truncated")
            }
            labels.add(String(data.copyOfRange(index, end), Charsets.UTF_8))
            index = end
        }
        // No terminating zero-length label before the end of `data`.
        if (!terminated) {
            throw Exception("DNS question qname truncated")
        }
        if (index + 4 > data.size) {
            throw Exception("DNS question qtype/qclass truncated")
        }
        this.qname = labels.joinToString(".")
        this.echoName = this.qname
        this.qtype = KLUtils.byteToUint16(data.copyOfRange(index, index + 2))
        this.qclass = KLUtils.byteToUint16(data.copyOfRange(index + 2, index + 4))
        // For 03 www 07 example 03 com 00 followed by four bytes, the loop leaves index at 17, so
        // dataLen becomes 21.
        this.dataLen = index + 4
    }

    // RFC 1035 caps a single DNS label at 63 bytes.
    private fun buildDomainData(domain: String, randomPrefix: Boolean): ByteArray {
        // An empty name encodes as the single zero byte of the root name, and each refusal below
        // returns that same byte.
        if (domain.isEmpty()) return byteArrayOf(0)
        var result = ByteArray(0)
        var currentLen = 1
        for (component in domain.split(".")) {
            // Empty components from leading, trailing or doubled dots are skipped, so
            // "example.com." encodes like "example.com".
            if (component.isEmpty()) continue
            var bytes = component.toByteArray(Charsets.UTF_8)
            if (bytes.size > 63) {
                val level = KLLogLevel.Warning
                // Logs only when Warning's priority is within fileLogLevel and logSection isn't
                // the None mask, and the message is passed as a lambda.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "DNS label exceeds 63 bytes, refusing to encode: $component" }, level)
                }
                return byteArrayOf(0)
            }
            currentLen += bytes.size + 1
            if (currentLen > 255) {
                // RFC 1035's maximum total domain-name length (wire format,
                // length bytes and terminating zero included).
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "DNS name exceeds 255 bytes, refusing to encode: $domain" }, level)
                }
                return byteArrayOf(0)
            }
            if (randomPrefix) {
                // Randomize the case of ASCII letters.
                val newBytes = mutableListOf<Byte>()
                for (char in bytes) {
                    val unsigned = char.toInt() and 0xFF
                    var new = unsigned
                    // A lowercase letter turns uppercase when nextBoolean is true, and an
                    // uppercase letter turns lowercase when it is false, so each letter flips with
                    // even odds. Bytes outside A-Z and a-z pass unchanged.
                    if ((97..122).contains(unsigned) && Random.nextBoolean()) new = unsigned - 32
                    if ((65..90).contains(unsigned) && !Random.nextBoolean()) new = unsigned + 32
                    newBytes.add(new.toByte())
                }
                bytes = newBytes.toByteArray()
            }
            result += KLUtils.byteFromUint8(bytes.size)
            result += bytes
        }
        result += KLUtils.byteFromUint8(0)
        return result
    }

    fun copy(): KLDNSQuestion {
        val result = KLDNSQuestion()
        result.qname = this.qname
        result.echoName = this.echoName
        result.qtype = this.qtype
        result.qclass = this.qclass
        result.dataLen = this.dataLen
        return result
    }

    fun getRecordType(): KLDNSRecordType {
        // Only type 1 and type 28 map to an address family; any other qtype is Unknown.
        return when (qtype) {
            1 -> KLDNSRecordType.IPv4
            28 -> KLDNSRecordType.IPv6
            else -> KLDNSRecordType.Unknown
        }
    }

    /**
     * randomPrefix defaults to true, so a plain toData() call mixes the letter case of the name.
     */
    fun toData(randomPrefix: Boolean = true): ByteArray {
        var result = ByteArray(0)
        result += buildDomainData(this.qname, randomPrefix)
        result += KLUtils.byteFromUint16(this.qtype) + KLUtils.byteFromUint16(this.qclass)
        return result
    }

    fun toEchoData(): ByteArray {
        var result = ByteArray(0)
        // Never randomizes case, so a parsed question re-encodes with its letters as they were
        // read.
        result += buildDomainData(this.echoName ?: this.qname, false)
        result += KLUtils.byteFromUint16(this.qtype) + KLUtils.byteFromUint16(this.qclass)
        return result
    }
}
