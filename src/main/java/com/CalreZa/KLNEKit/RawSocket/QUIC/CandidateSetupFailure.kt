/*
 * Lazily builds text reporting that setup for one candidate address and port failed, with the
 * exception's class name and message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

import java.net.InetAddress

internal class CandidateSetupFailure(
    private val candidate: InetAddress,
    private val port: Int,
    private val error: Exception,
) : () -> String {
    override fun invoke(): String =
        "QUIC candidate ${candidate.hostAddress}:$port setup failed: ${error.javaClass.simpleName}: ${error.message}"
}
