/*
 * Supplies a fixed warning text: invoke takes no input and always returns the same string.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerSetProxyDNSServersKLLogWarning1 : () -> String {
        override fun invoke(): String =
            "proxy-dns-server has no usable upstream; the primary pool resolves proxy servers"
    }
