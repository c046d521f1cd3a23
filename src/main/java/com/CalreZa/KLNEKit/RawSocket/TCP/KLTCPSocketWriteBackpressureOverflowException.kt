/*
 * An exception whose message records the remote host, the port and the pending write byte count.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

class KLTCPSocketWriteBackpressureOverflowException(
    host: String,
    port: Int,
    pendingWriteBytes: Int,
) : Exception("TCP write backpressure overflow remote=$host:$port pending=$pendingWriteBytes")
