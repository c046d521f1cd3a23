package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex
import kotlin.jvm.internal.Ref

/**
 * Hex dump of a locally generated NXDOMAIN response, read from the captured
 * variable when the message is built.
 *
 * @property bytes captured DNS response packet
 */
class SendNxdomainDeveloping1(
    private val bytes: Ref.ObjectRef<ByteArray>
) : () -> String {
    override fun invoke(): String {
        // Reads element at invoke time, so the logged packet is whatever the variable holds at
        // that moment.
        return "[SED-NXDOMAIN] " + bytes.element.toHex()
    }
}
