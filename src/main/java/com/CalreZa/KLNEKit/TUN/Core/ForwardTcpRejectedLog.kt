/*
 * Supplies a fixed rejected-packet message; with no state, one instance can be reused.
 */
package com.CalreZa.KLNEKit.TUN.Core

class ForwardTcpRejectedLog : () -> String {
    override fun invoke(): String =
        "TUN TCP backend rejected packet; packet dropped"
}
