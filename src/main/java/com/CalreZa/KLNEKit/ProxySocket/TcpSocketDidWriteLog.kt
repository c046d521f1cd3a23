/*
 * Supplies the constant "Did Write" message as a lazy log supplier.
 */
package com.CalreZa.KLNEKit.ProxySocket

internal class TcpSocketDidWriteLog() : Function0<String> {
    override fun invoke(): String {
        return "Did Write"
    }
}
