package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

/**
 * Hex dump of a locally generated DNS response packet.
 *
 * @property response complete DNS response packet
 */
class SendLocalResponseDeveloping2(
    private val response: ByteArray
) : () -> String {
    override fun invoke(): String {
        // Uses the same "[SED-LOCAL]" prefix as SendLocalResponseDeveloping1, and the hex is
        // recomputed on every invoke.
        return "[SED-LOCAL] " + response.toHex()
    }
}
