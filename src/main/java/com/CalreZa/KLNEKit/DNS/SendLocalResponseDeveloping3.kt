package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex
import kotlin.jvm.internal.Ref

/**
 * Hex dump of a locally generated DNS response packet, read from the captured
 * variable when the message is built.
 *
 * @property bytes captured DNS response packet
 */
class SendLocalResponseDeveloping3(
    private val bytes: Ref.ObjectRef<ByteArray>
) : () -> String {
    override fun invoke(): String {
        // Reads element on each invoke, so if the captured variable is later reassigned, the log
        // shows the new packet.
        return "[SED-LOCAL] " + bytes.element.toHex()
    }
}
