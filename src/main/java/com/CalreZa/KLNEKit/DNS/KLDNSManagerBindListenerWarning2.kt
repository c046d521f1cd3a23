package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Local DNS server could not bind $host:$port: interrupted while the port was being released
 */
class KLDNSManagerBindListenerWarning2 : Thunk<String> {
    override fun invoke(): String {
        // Host and port are read from KLDNSManager when invoked, not when built.
        val (host, port) = KLDNSManager.host to KLDNSManager.port
        return "Local DNS server could not bind $host:$port: interrupted while the port was being released"
    }
}
