package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Tailscale 封包分类器.
 *
 * 封包 discriminator 优先级 STUN > Disco > WG.
 *
 * 判别逻辑:
 *  - STUN: bytes[4..8] 是 0x2112A442 魔数.
 *  - Disco: 首字节 0x54 且长度 >= 6, 由 KLTailscaleDisco.isDiscoPacket 判定.
 *  - WG: 首字节 ∈ {0x01,0x02,0x03,0x04} 命中消息类型.
 */
object KLTailscalePacketKind {
    enum class Kind { Stun, WireGuard, Disco, Unknown }

    fun discriminate(packet: ByteArray): Kind {
        // Packets under 4 bytes are Unknown, even when the first byte is a WG type.
        if (packet.size < 4) return Kind.Unknown
        val firstByte = packet[0].toInt() and 0xFF

        // STUN: Magic Cookie 0x2112A442 在字节 4..7.
        if (packet.size >= 8) {
            // This check runs before Disco and WG, so a cookie at bytes 4..7 means STUN whatever
            // the first byte is. The 0xFF mask stops sign extension, which would otherwise turn
            // byte 0xA4 into 0xFFFFFFA4.
            val cookie = ((packet[4].toInt() and 0xFF) shl 24) or
                         ((packet[5].toInt() and 0xFF) shl 16) or
                         ((packet[6].toInt() and 0xFF) shl 8) or
                         (packet[7].toInt() and 0xFF)
            if (cookie == 0x2112A442) return Kind.Stun
        }

        // Disco: 首字节 0x54, 再交给 KLTailscaleDisco 校验.
        if (firstByte == 0x54 && packet.size >= 6 && KLTailscaleDisco.isDiscoPacket(packet)) return Kind.Disco

        // WG: 首字节为标准 wireguard-go 消息类型.
        if (firstByte == 0x01 || firstByte == 0x02 || firstByte == 0x03 || firstByte == 0x04) return Kind.WireGuard

        return Kind.Unknown
    }
}
