package com.CalreZa.KLNEKit.Configurations

/** Notice: `fallback-dns-server=` has no usable server address. */
internal class ProcessFallbackDNSNoServerNotice : () -> String {
    /**
     * Carries no state; the message is the same on every invoke.
     */
    override fun invoke(): String = "fallback-dns-server has no usable server address; line ignored"
}
