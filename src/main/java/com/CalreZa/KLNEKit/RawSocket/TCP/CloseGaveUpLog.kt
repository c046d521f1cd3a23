/*
 * Builds, only when invoked, a log line giving the count of queued write bytes left when a TCP
 * close stopped waiting.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

private class CloseGaveUpLog(
    private val socket: KLTCPSocket,
) : () -> String {
    override fun invoke(): String {
        val queuedBytes = socket.queuedWriteBytes()
        return "TCP close gave up waiting for the peer to take $queuedBytes queued bytes remote=${socket.host}:${socket.port}"
    }
}
