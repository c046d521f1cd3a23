/*
 * Finishes a TCP connect on a socket channel, suspending on the selector while the connect is
 * pending.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import kotlin.jvm.internal.Ref

// Non-blocking connect: waits on the selector for OP_CONNECT until the connection completes.
internal suspend fun KLTCPSocket.connectFastOpen(
    channel: SocketChannel,
    address: InetSocketAddress,
    fastOpenDeferred: Ref.BooleanRef,
    fastOpenArmed: Boolean,
) {
    // An immediate connect copies fastOpenArmed into fastOpenDeferred; a pending connect leaves
    // that flag at its prior value.
    if (channel.connect(address)) {
        fastOpenDeferred.element = fastOpenArmed
    } else {
        while (!channel.finishConnect()) {
            KLTCPSelector.await(channel, SelectionKey.OP_CONNECT)
        }
    }
}
