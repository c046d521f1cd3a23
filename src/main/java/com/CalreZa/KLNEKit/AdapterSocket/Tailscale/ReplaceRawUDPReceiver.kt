/*
 * Forwards each datagram's bytes, String and Int arguments unchanged to sock.receiveUDP, returning
 * Unit.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class ReplaceRawUDPReceiver(private val sock: KLTailscaleMagicSock): Function3<ByteArray, String, Int, Unit> {
    override fun invoke(p1: ByteArray, p2: String, p3: Int) {
        sock.receiveUDP(p1, p2, p3)
    }
}
