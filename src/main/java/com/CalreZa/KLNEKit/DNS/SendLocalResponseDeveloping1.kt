package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

/**
 * Hex dump of a locally generated DNS response packet.
 *
 * @property response complete DNS response packet
 */
class SendLocalResponseDeveloping1(
    private val response: ByteArray
) : () -> String {
    /**
     * The hex text is built when invoke runs, not when this object is created.
     */
    override fun invoke(): String {
        return "[SED-LOCAL] " + response.toHex()
    }
}
