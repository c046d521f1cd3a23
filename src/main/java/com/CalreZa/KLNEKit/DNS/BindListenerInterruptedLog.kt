/*
 * Builds the interrupted-bind message, reading the manager's host and port only when invoked.
 */
package com.CalreZa.KLNEKit.DNS

private class BindListenerInterruptedLog : () -> String {
    override fun invoke(): String {
        val host = KLDNSManager.host
        val port = KLDNSManager.port
        return "Local DNS server could not bind $host:$port: interrupted while the port was being released"
    }
}
