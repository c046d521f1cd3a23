/*
 * Reads KLDNSManager.host and port when invoked, so the text shows their values at log time.
 */
package com.CalreZa.KLNEKit.DNS

internal class ServerPortInfo : (() -> String) {
    override fun invoke(): String =
        "Local DNS port: ${KLDNSManager.host}:${KLDNSManager.port}"
}
