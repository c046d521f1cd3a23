package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia

import java.security.SecureRandom

class AmneziaConfig
// Construct through `create()`, which enforces the parameter constraints;
private constructor(
    val enabled: Boolean,
    val junkCount: Int,
    val junkMinSize: Int,
    val junkMaxSize: Int,
    // Prefix padding bytes, indexed by message class (S1=handshake initiation,
    // S2=handshake response, S3=cookie, S4=transport data);
    private val paddings: IntArray,
    // Header magic ranges, indexed by message class (H1..H4);
    private val headers: List<HeaderRange>,
    val ipackets: List<ObfChain>
) {

    // Returns the message class (1..4) and its padding length, or null when nothing fits; classes
    // are tried in order and the first match wins. length lets a caller pass a larger buffer, so
    // it must not exceed packet.size. Example: with S1 = 10, a 158-byte packet passes the class 1
    // length test and its bytes 10..13 are checked against H1.
    fun classifyPacket(packet: ByteArray, length: Int = packet.size): Pair<Int, Int>? {
        for (type in 1..4) {
            val prefix = paddings[type - 1]
            // At least four header bytes must follow the padding, or reading packet[prefix + 3]
            // would go past the data.
            if (length < prefix + 4) continue
            val fixed = fixedSizeForType(type)
            // Classes 1..3 have fixed sizes, so the length must equal that size plus the padding
            // exactly.
            if (fixed != 0 && length != fixed + prefix) continue
            // Transport data has no fixed size and is accepted from prefix + 16 bytes upward.
            if (fixed == 0 && length < prefix + 16) continue
            // Reads four bytes as an unsigned little-endian value, masking each byte to stop sign
            // extension; bytes 05 00 00 00 give 5.
            val h =
                (packet[prefix].toLong() and 0xFFL) or
                ((packet[prefix + 1].toLong() and 0xFFL) shl 8) or
                ((packet[prefix + 2].toLong() and 0xFFL) shl 16) or
                ((packet[prefix + 3].toLong() and 0xFFL) shl 24)
            if (headerMatches(h, type)) return type to prefix
        }
        return null
    }

    // Produces junkCount buffers of random bytes, each sized within the inclusive
    // junkMinSize..junkMaxSize range.
    fun generateJunkPackets(): List<ByteArray> {
        if (junkCount == 0) return emptyList()
        val out = ArrayList<ByteArray>(junkCount)
        // The range is inclusive: Jmin 40 and Jmax 70 give 31 possible sizes, and create
        // guarantees Jmax >= Jmin whenever junkCount > 0.
        val span = (junkMaxSize - junkMinSize + 1).toLong()
        repeat(junkCount) {
            // Masking to 32 unsigned bits before the modulo keeps the offset in 0 until span; a
            // draw of 100 with span 31 gives 7, so the size is 47.
            var offset = (RNG.nextLong() and 0xFFFFFFFFL) % span
            if (offset < 0L) offset += span
            val size = (junkMinSize + offset).toInt()
            val junk = ByteArray(size)
            RNG.nextBytes(junk)
            out.add(junk)
        }
        return out
    }

    // Tests inclusive membership in the class's range; types outside 1..4 return false instead of
    // indexing the list.
    fun headerMatches(value: Long, type: Int): Boolean {
        if (type !in 1..4) return false
        val range = headers[type - 1]
        return value in range.start..range.end
    }

    // A single-value range returns that value, and a wider range returns a random value within it;
    // for example 100..103 has span 4, so a draw of 10 gives 100 + 2 = 102. Types outside 1..4
    // return the type itself.
    fun headerValueForType(type: Int): Long {
        if (type !in 1..4) return type.toLong()
        val range = headers[type - 1]
        if (range.start == range.end) return range.start
        val span = range.end - range.start + 1
        val offset = (RNG.nextLong() and 0xFFFFFFFFL) % span
        return range.start + (if (offset < 0L) offset + span else offset)
    }

    // Unknown types get no padding.
    fun paddingForType(type: Int): Int = if (type in 1..4) paddings[type - 1] else 0

    // Both bounds are inclusive; parseHeader keeps start <= end and both within 32 bits.
    data class HeaderRange(val start: Long, val end: Long)

    companion object {
        private val RNG = SecureRandom()

        // Upper bounds for S1..S3 and for S4;
        private const val MAX_HANDSHAKE_PADDING = 64
        private const val MAX_TRANSPORT_PADDING = 32

        /** Returns null (and reports the failure) when the configuration is invalid. */
        fun create(
            junkCount: Int,
            junkMinSize: Int,
            junkMaxSize: Int,
            paddings: IntArray,
            headerSpecs: List<String>,
            ipacketSpecs: List<String?>,
            error: (String) -> Unit = {}
        ): AmneziaConfig? {
            // This check throws instead of reporting through error, unlike the checks after it.
            require(paddings.size == 4) { "paddings must have 4 entries" }

            // Junk packets are only emitted when Jc > 0, so Jmin/Jmax only matter then;
            if (junkCount > 0) {
                // A zero size counts as unset, so both bounds must be positive once junk is
                // requested.
                if (junkMinSize == 0 || junkMaxSize == 0) {
                    error("Jmin and Jmax must be set when Jc is non-zero")
                    return null
                }
                if (junkMaxSize < junkMinSize) {
                    error("Jmax must not be smaller than Jmin")
                    return null
                }
            }
            for (idx in 0..3) {
                // Index 3 is S4, so it gets the transport cap; the error message names the slot
                // one-based.
                val maxPad = if (idx == 3) MAX_TRANSPORT_PADDING else MAX_HANDSHAKE_PADDING
                if (paddings[idx] > maxPad) {
                    error("S${idx + 1} must not exceed $maxPad")
                    return null
                }
            }
            // Initiation and response are told apart by their padded lengths, so these must differ;
            if (paddings[0] + 148 == paddings[1] + 92) {
                error("S1 + 148 must not equal S2 + 92")
                return null
            }

            val headers = ArrayList<HeaderRange>(4)
            for (idx in 1..4) {
                // A list with fewer than four specs leaves the remaining slots at their defaults;
                // parseHeader has already reported any failure before this returns null.
                val range = parseHeader(headerSpecs.getOrNull(idx - 1), idx, error) ?: return null
                headers.add(range)
            }
            for (i in 0..3) {
                for (j in i + 1..3) {
                    // Standard overlap test for inclusive intervals: 100..200 and 200..300 overlap
                    // at 200. The defaults 1..4 never clash with each other or with custom ranges,
                    // which must be above 4.
                    if (headers[i].start <= headers[j].end && headers[j].start <= headers[i].end) {
                        error("H${i + 1} and H${j + 1} overlap")
                        return null
                    }
                }
            }

            val ipackets = ArrayList<ObfChain>()
            // Only the first five specs are read; null or blank entries are skipped, but they
            // still count toward the I-number in error messages.
            for (idx in 0 until minOf(ipacketSpecs.size, 5)) {
                val spec = ipacketSpecs[idx]?.trim() ?: continue
                if (spec.isEmpty()) continue
                val chain = ObfChain.create(spec)
                if (chain == null) {
                    error("I${idx + 1} is invalid: parse failed")
                    return null
                }
                ipackets.add(chain)
            }

            val anyPadding = paddings.any { it != 0 }
            // Custom values must exceed 4, so a slot differs from its default exactly when a
            // non-blank spec was given.
            val anyHeader = (1..4).any { headers[it - 1].start != it.toLong() || headers[it - 1].end != it.toLong() }
            val enabled = junkCount > 0 || anyPadding || anyHeader || ipackets.isNotEmpty()

            return AmneziaConfig(
                enabled, junkCount, junkMinSize, junkMaxSize, paddings, headers, ipackets
            )
        }

        /**
         * Wire sizes of the WireGuard handshake initiation, handshake response and cookie reply
         * messages; transport has no fixed size, so it gets 0.
         */
        private fun fixedSizeForType(type: Int): Int = when (type) {
            1 -> 148
            2 -> 92
            3 -> 64
            else -> 0
        }

        // Returns the magic range for Hn. An empty spec means n for that slot. A single
        // value h, or a range start-end (both decimal integers <= 0xFFFF_FFFF, start <= end);
        private fun parseHeader(
            spec: String?,
            n: Int,
            onError: (String) -> Unit
        ): HeaderRange? {
            // A null spec and a blank spec both fall back to the default value n.
            val text = spec?.trim().orEmpty()
            if (text.isEmpty()) return HeaderRange(n.toLong(), n.toLong())
            // Splitting on "-" also rules out negative numbers: "-5" splits into "" and "5", and
            // the empty part is rejected below.
            val parts = text.split("-")
            if (parts.size > 2) {
                onError("H$n is not a value or a start-end range")
                return null
            }
            val values = LongArray(2)
            for (i in parts.indices) {
                val item = parts[i].trim()
                val parsed = item.toLongOrNull()
                if (item.isEmpty() || parsed == null) {
                    onError("H$n is not a decimal number")
                    return null
                }
                // For example, 4294967296 is one past the 32-bit maximum and is rejected.
                if (parsed > 0xFFFF_FFFFL) {
                    onError("H$n exceeds 32 bits")
                    return null
                }
                values[i] = parsed
            }
            val start = values[0]
            // A single value h becomes the range h..h.
            val end = if (parts.size > 1) values[1] else start
            if (end < start) {
                onError("H$n range ends before it starts")
                return null
            }
            // Values 1..4 are the default headers of the four message types;
            if (start <= 4L) {
                onError("H$n must be greater than 4")
                return null
            }
            return HeaderRange(start, end)
        }
    }
}
