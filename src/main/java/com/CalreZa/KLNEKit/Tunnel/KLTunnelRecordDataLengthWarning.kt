/*
 * Returns a fixed warning for traffic recording with an unknown adapter socket.
 */
package com.CalreZa.KLNEKit.Tunnel

internal class KLTunnelRecordDataLengthWarning : () -> String {
    override fun invoke(): String = "Record traffic fail due to unknown adapter socket"
}
