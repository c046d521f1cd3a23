package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Utils.toHex
import kotlin.jvm.internal.Ref

/**
 * Log message from another lambda inside `KLHTTPProxySocket.receiveRemotePlaintextLocked`;
 * same message as [ReceiveRemotePlaintextLambda23HeaderHexLog].
 */
internal class ReceiveRemotePlaintextLambda25HeaderHexLog(
    private val retData: Ref.ObjectRef<ByteArray>,
) : Function0<String> {
    /**
     * Same shared-ref rule: the latest element is hex-encoded, and a null element throws
     * NullPointerException.
     */
    override fun invoke(): String {
        return "HEADER:\n" + retData.element!!.toHex()
    }
}
