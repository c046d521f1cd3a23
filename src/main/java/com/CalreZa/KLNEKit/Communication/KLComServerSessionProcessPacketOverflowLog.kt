/*
 * Builds a log line on demand for a command that was refused after handling it overflowed the
 * stack, naming its cmd and id.
 */
package com.CalreZa.KLNEKit.Communication

internal class KLComServerSessionProcessPacketOverflowLog(
    private val packet: KLComPacket
) : () -> String {
    override fun invoke(): String {
        return "COM command ${packet.cmd} id=${packet.id} overflowed the stack; refused"
    }
}
