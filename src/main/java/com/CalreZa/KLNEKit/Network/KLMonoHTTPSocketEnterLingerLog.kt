package com.CalreZa.KLNEKit.Network

/**
 * Builds the linger-timeout log line, only when invoked, saying whether the upload end was
 * confirmed and the download completed.
 */
public class KLMonoHTTPSocketEnterLingerLog(@JvmField public val socket: KLMonoHTTPSocket) : () -> String {
    override fun invoke(): String {
        return "[mono ${socket.tag}] linger timed out " +
            "(upload end ${if (socket.upFinConfirmed) "confirmed" else "pending"}, " +
            "download ${if (socket.downComplete) "complete" else "open"})"
    }
}
