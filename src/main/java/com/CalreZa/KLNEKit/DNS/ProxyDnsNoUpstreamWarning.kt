/*
 * Fixed warning text, built when invoked, that proxy-dns-server has no usable upstream.
 */
package com.CalreZa.KLNEKit.DNS

internal class ProxyDnsNoUpstreamWarning : (() -> String) {
    override fun invoke(): String =
        "proxy-dns-server has no usable upstream; the primary pool resolves proxy servers"
}
