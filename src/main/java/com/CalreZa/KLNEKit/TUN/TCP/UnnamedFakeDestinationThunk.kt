/*
 * Formats the disconnect warning for an entry whose fake destination address has no name behind it
 * and for which no name was sniffed. It reads host and port from the entry socket's context.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class UnnamedFakeDestinationThunk(
    private val entry: KLLwIPTUNBackend.Entry,
) : () -> String {
    override fun invoke(): String {
        return "TUN TCP disconnect due to wrong ip: no name behind fake address " +
                "${entry.socket.context.originalDestinationHost}:${entry.socket.context.destinationPort} and none sniffed"
    }
}
