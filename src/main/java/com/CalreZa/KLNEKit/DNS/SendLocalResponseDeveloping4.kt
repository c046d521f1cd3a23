package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

/**
 * Hex dump of a locally generated DNS response packet.
 *
 * @property fromService origin label of the response
 * @property bytes complete DNS response packet
 */
class SendLocalResponseDeveloping4(
    private val fromService: String,
    private val bytes: ByteArray
) : () -> String {
    override fun invoke(): String {
        // fromService is inserted exactly as given. Only the packet bytes are turned into hex.
        return "[SED-LOCAL][$fromService] " + bytes.toHex()
    }
}
