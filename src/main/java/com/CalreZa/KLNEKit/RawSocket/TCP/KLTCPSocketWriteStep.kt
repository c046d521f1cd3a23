/*
 * Writes one request's bytes to the stream and flushes, so nothing stays in the stream's buffer.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import java.io.OutputStream

fun writeStep(stream: OutputStream, request: KLTCPSocket.TCPWriteRequest) {
    stream.write(request.data)
    stream.flush()
}
