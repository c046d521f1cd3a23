package com.CalreZa.KLNEKit.Configurations

/** Notice that an http-listen or socks5-listen password is ignored. */
internal class ProcessListenAliasNotice(private val http: Boolean) : () -> String {
    /**
     * http picks the label: true gives http-listen, false gives socks5-listen.
     */
    override fun invoke(): String =
        "${if (http) "http-listen" else "socks5-listen"} listener password ignored; set http-auth to require credentials"
}
