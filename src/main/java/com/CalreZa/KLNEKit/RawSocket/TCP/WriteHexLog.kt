/*
 * Builds, when invoked, a log line showing a write request's payload as hex, using KLUtils.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.Utils.KLUtils

private class WriteHexLog(
    private val request: KLTCPSocket.TCPWriteRequest,
) : () -> String {
    override fun invoke(): String = "TCP send: ${KLUtils.bytesToHex(request.data)}"
}
