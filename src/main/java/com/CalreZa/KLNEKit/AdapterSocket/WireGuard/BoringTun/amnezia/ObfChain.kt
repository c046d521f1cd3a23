/*
 * Turns a spec of angle-bracket tags into an ordered list of byte generators and builds packets
 * from them. create scans each '<'...'>' pair and hands the text inside to parseTag, which splits
 * it on whitespace and maps the first word to an Element. If any tag fails to parse, the whole
 * spec is rejected with null. generatePacket asks each element, in spec order, for fresh bytes and
 * writes them back to back into one buffer sized by packetLength.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia

import java.security.SecureRandom

/**
 * Amnezia-style CPS (Custom Protocol Signature) chain.
 *
 * Supports the tags <r N>, <rc N>, <rd N>, <t> and <b HEX>.
 */
class ObfChain private constructor(
    val spec: String,
    private val elements: List<Element>,
) {
    /**
     * Computed once, at construction. generatePacket depends on each element's generate returning
     * exactly length bytes, which holds for every element shown. For example, "<r 32><rd 4><t>"
     * gives 32 + 4 + 4 = 40 bytes.
     */
    val packetLength: Int = elements.sumOf { it.length }

    /** Generate one random obfuscation packet. */
    fun generatePacket(): ByteArray {
        val packet = ByteArray(packetLength)
        var offset = 0
        for (element in elements) {
            val data = element.generate()
            System.arraycopy(data, 0, packet, offset, data.size)
            offset += data.size
        }
        return packet
    }

    /** A single element in the CPS chain. */
    sealed class Element {
        abstract val length: Int
        abstract fun generate(): ByteArray

        /** <r N> — N random bytes */
        class RandomBytes(override val length: Int) : Element() {
            override fun generate(): ByteArray {
                val data = ByteArray(length)
                RNG.nextBytes(data)
                return data
            }
        }

        /** <rd N> — N random digits [0-9] */
        class RandomDigits(override val length: Int) : Element() {
            override fun generate(): ByteArray {
                val data = ByteArray(length)
                for (i in 0 until length) {
                    // The byte stored is the ASCII code of a digit picked uniformly from the ten
                    // digits, not the digit's numeric value.
                    data[i] = DIGITS[RNG.nextInt(DIGITS.size)]
                }
                return data
            }
        }

        /** <rc N> — N random alphabetic chars [a-zA-Z] */
        class RandomChars(override val length: Int) : Element() {
            override fun generate(): ByteArray {
                val data = ByteArray(length)
                for (i in 0 until length) {
                    data[i] = LETTERS[RNG.nextInt(LETTERS.size)]
                }
                return data
            }
        }

        /** <t> — 4-byte unix timestamp, big-endian */
        class Timestamp : Element() {
            override val length: Int
                get() = 4
            override fun generate(): ByteArray {
                // Seconds since the epoch, cut down to the low 32 bits of the Long. The shifts
                // below then write those bits high byte first.
                val ts = (System.currentTimeMillis() / 1000L).toInt()
                return byteArrayOf(
                    (ts ushr 24).toByte(),
                    (ts ushr 16).toByte(),
                    (ts ushr 8).toByte(),
                    ts.toByte()
                )
            }
        }

        /** <b HEX> — static bytes from hex string */
        class StaticBytes(val bytes: ByteArray) : Element() {
            override val length: Int
                get() = bytes.size
            /**
             * Returns a copy so that callers of generate cannot change the stored bytes.
             */
            override fun generate(): ByteArray = bytes.copyOf()
        }
    }

    companion object {
        private val RNG = SecureRandom()
        private val DIGITS = "0123456789".toByteArray()
        private val LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toByteArray()

        /**
         * Parse a CPS string like "<r 32><rd 4><t><rc 8>" into an [ObfChain].
         * Returns null if the string is invalid or empty.
         */
        fun create(spec: String): ObfChain? {
            val elements = mutableListOf<Element>()
            var pos = 0

            while (pos < spec.length) {
                // Any text before a '<' or after the last '>' is skipped silently.
                val start = spec.indexOf('<', pos)
                if (start < 0) break
                val end = spec.indexOf('>', start)
                // A '<' with no closing '>' rejects the whole spec rather than dropping that one
                // tag.
                if (end < 0) return null

                val tag = spec.substring(start + 1, end).trim()
                val element = parseTag(tag) ?: return null
                elements.add(element)
                pos = end + 1
            }

            // A spec with no tags at all, such as "" or "abc", also yields null.
            if (elements.isEmpty()) return null
            return ObfChain(spec, elements)
        }

        private fun parseTag(tag: String): Element? {
            if (tag.isEmpty()) return null
            // parts[0] is the tag name and is matched without regard to case. Words after parts[1]
            // are ignored for r, rd, rc and b, but <t> must have no parameter at all.
            val parts = tag.split("\\s+".toPattern())
            when (parts[0].lowercase()) {
                "r" -> return sizeParam(parts)?.let { Element.RandomBytes(it) }
                "rd" -> return sizeParam(parts)?.let { Element.RandomDigits(it) }
                "rc" -> return sizeParam(parts)?.let { Element.RandomChars(it) }
                "t" -> return if (parts.size == 1) Element.Timestamp() else null
                "b" -> {
                    if (parts.size < 2) return null
                    val hex = parts[1].let {
                        // The "0x" prefix is optional, so "<b 0xC0FF>" becomes "C0FF" and then two
                        // bytes. An odd digit count gives null, and so does a non-hex pair through
                        // NumberFormatException.
                        if (it.startsWith("0x") || it.startsWith("0X")) it.substring(2) else it
                    }
                    return if (hex.length % 2 == 0) {
                        try {
                            val data = ByteArray(hex.length / 2) {
                                hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
                            }
                            // A bare "0x" leaves an empty hex string, which gives zero bytes and
                            // is rejected here.
                            if (data.isNotEmpty()) Element.StaticBytes(data) else null
                        } catch (_: NumberFormatException) {
                            null
                        }
                    } else null
                }
                // d, ds and dz tags are not supported for obfuscation packets
                "d", "dz", "ds" -> return null
                else -> return null
            }
        }

        private fun sizeParam(parts: List<String>): Int? {
            if (parts.size < 2) return null
            // A missing, non-numeric, zero or negative size returns null, and that rejects the
            // whole chain.
            val n = parts[1].toIntOrNull() ?: return null
            return if (n > 0) n else null
        }
    }
}
