/*
 * Builds, only when invoked, a message naming one candidate address and port and the exception's
 * class name and message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

import java.net.InetAddress

internal class CandidateFailure(
    private val candidate: InetAddress,
    private val port: Int,
    private val error: Exception,
) : () -> String {
    override fun invoke(): String =
        "QUIC candidate ${candidate.hostAddress}:$port failed: ${error.javaClass.simpleName}: ${error.message}"
}
