/*
 * Builds a verbose line for a received UDP datagram from its byte count and both endpoints; the
 * payload itself is not printed.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

class DidReceiveVerboseLog1(
    private val data: ByteArray,
    private val fromHost: String,
    private val fromPort: Int,
    private val toHost: String,
    private val toPort: Int,
) : () -> String {
    override fun invoke(): String {
        val byteCount = data.size
        val source = fromHost
        val sourcePort = fromPort
        val destination = toHost
        val destinationPort = toPort
        return buildString {
            append("UDP receive ")
            append(byteCount)
            append(" bytes: ")
            append(source)
            append(":")
            append(sourcePort)
            append(" -> ")
            append(destination)
            append(":")
            append(destinationPort)
        }
    }
}
