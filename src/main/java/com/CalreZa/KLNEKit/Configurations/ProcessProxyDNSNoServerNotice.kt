package com.CalreZa.KLNEKit.Configurations

/** Notice: `proxy-dns-server=` has no usable server address. */
internal class ProcessProxyDNSNoServerNotice : () -> String {
    /**
     * Stateless like the direct and fallback variants; the message never changes.
     */
    override fun invoke(): String = "proxy-dns-server has no usable server address; line ignored"
}
