package com.CalreZa.KLNEKit.Network

/**
 * Builds the connect log line from the socket tag and session id, only when invoked.
 */
public class KLMonoHTTPSocketConnectLog(@JvmField public val socket: KLMonoHTTPSocket, @JvmField public val sid: String) : () -> String {
    override fun invoke(): String {
        return "[mono ${socket.tag}] connected, session $sid"
    }
}
