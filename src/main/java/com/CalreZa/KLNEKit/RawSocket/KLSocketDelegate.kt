/*
 * Callbacks through which a socket reports connecting, disconnecting, reads, writes, readiness to
 * forward, received sessions and per-direction byte counts. Implementers must supply every
 * callback except the last two, which do nothing by default.
 */
package com.CalreZa.KLNEKit.RawSocket

import com.CalreZa.KLNEKit.Network.KLConnectSession

 interface KLSocketDelegate {
     fun didDisconnect(socket: KLSocket)

     fun didConnect(socket: KLSocket)

     fun didRead(data: ByteArray, socket: KLSocket)

     fun didWrite(data: ByteArray?, socket: KLSocket)

    /**
     * 套接字已准备好转发数据。
     */
     fun didBecomeReadyToForward(socket: KLSocket)

     fun didReceive(session: KLConnectSession, adaptor: KLSocket)

     fun recordDataLength(length: Long, outbound: Boolean)

    /**
     * 客户端数据已转发的回调,默认空实现。
     */
     fun didForwardClientData(socket: KLSocket) {}

    /**
     * 进程信息解析完成的回调,默认空实现。
     */
     fun didResolveProcessInfo(socket: KLSocket) {}
}
