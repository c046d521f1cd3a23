package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Utils.toHex
import kotlin.jvm.internal.Ref

/**
 * Log message for `KLHTTPProxySocket.receiveRemotePlaintextLocked` that
 * hex-encodes the assembled response header bytes.
 */
internal class ReceiveRemotePlaintextHeaderHexLog(
    private val retData: Ref.ObjectRef<ByteArray>,
) : Function0<String> {
    /**
     * The shared ref is read at log time, not at construction; a null element throws
     * NullPointerException.
     */
    override fun invoke(): String {
        return "HEADER:\n" + retData.element!!.toHex()
    }
}
