package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Utils.toHex
import kotlin.jvm.internal.Ref

/**
 * Log message from a lambda inside `KLHTTPProxySocket.receiveRemotePlaintextLocked`.
 * Returns "HEADER:\n" + toHex(retData).
 */
internal class ReceiveRemotePlaintextLambda23HeaderHexLog(
    private val retData: Ref.ObjectRef<ByteArray>,
) : Function0<String> {
    /**
     * The shared ref is read at log time, so later reassignments show; a null element throws.
     */
    override fun invoke(): String {
        return "HEADER:\n" + retData.element!!.toHex()
    }
}
