/*
 * Reads and writes the fixed 8-byte Geneve header, which carries a protocol number, a 24-bit VNI
 * and a control flag. parseHeader accepts only version 0 with no options. encoded writes the same
 * layout back, so a parsed header re-encodes to the same fields.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleGeneveHeader(
    val protocol: Int,
    val vni: Int,
    val control: Boolean,
) {
    companion object {
        const val FIXED_HEADER_LENGTH = 8
        const val PROTOCOL_DISCO = 0x7A11
        const val PROTOCOL_WIRE_GUARD = 0x7A12

        fun parseHeader(data: ByteArray): KLTailscaleGeneveHeader? {
            if (data.size < FIXED_HEADER_LENGTH) return null

            val firstByte = data[0].toInt() and 0xFF
            val version = firstByte ushr 6
            if (version != 0) return null

            val optionsLen = firstByte and 0x3F
            // Headers that carry option words are rejected, so the payload starts right after the
            // fixed 8 bytes.
            if (optionsLen != 0) return null

            val proto = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
            val vniRaw = ((data[4].toInt() and 0xFF) shl 24) or
                ((data[5].toInt() and 0xFF) shl 16) or
                ((data[6].toInt() and 0xFF) shl 8) or
                (data[7].toInt() and 0xFF)
            // Bytes 4 to 6 hold the VNI and byte 7 is reserved, so shifting right by 8 drops the
            // reserved byte.
            val vni = vniRaw ushr 8
            val control = (data[1].toInt() and 0x80) != 0

            return KLTailscaleGeneveHeader(
                protocol = proto,
                vni = vni,
                control = control,
            )
        }
    }

    fun encoded(): ByteArray {
        val firstByte = 0
        val secondByte = (if (control) 0x80 else 0x00).toByte()
        val proto = protocol

        // Only the low 24 bits of vni are kept: 0x123456 packs to 0x12345600, which is written as
        // bytes 4 to 6 with byte 7 left zero.
        val packedVni = (vni and 0xFFFFFF) shl 8

        return byteArrayOf(
            firstByte.toByte(),
            secondByte,
            ((proto ushr 8) and 0xFF).toByte(),
            (proto and 0xFF).toByte(),
            ((packedVni ushr 24) and 0xFF).toByte(),
            ((packedVni ushr 16) and 0xFF).toByte(),
            ((packedVni ushr 8) and 0xFF).toByte(),
            0,
        )
    }
}
