/*
 * Builds a log line on demand for a command that was refused because the command queue was full,
 * naming its cmd and id.
 */
package com.CalreZa.KLNEKit.Communication

internal class KLComServerSessionRefuseQueuedLog(
    private val packet: KLComPacket
) : () -> String {
    override fun invoke(): String {
        return "COM command queue full (6 held); refused command ${packet.cmd} id=${packet.id}"
    }
}
