/*
 * Connects a plain blocking socket with a 30-second connect timeout.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import java.net.InetSocketAddress
import java.net.Socket

internal fun KLTCPSocket.connectRaw(
    raw: Socket,
    address: InetSocketAddress,
) {
    raw.connect(address, 30_000)
}
