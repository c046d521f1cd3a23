package com.CalreZa.KLNEKit.Configurations

/** Notice: `direct-dns-server=` has no usable server address. */
internal class ProcessDirectDNSNoServerNotice : () -> String {
    /**
     * Takes no arguments, so the rejected value never reaches the log.
     */
    override fun invoke(): String = "direct-dns-server has no usable server address; line ignored"
}
