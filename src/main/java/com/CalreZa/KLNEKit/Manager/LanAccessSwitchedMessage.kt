package com.CalreZa.KLNEKit.Manager

/** Logs a LAN access switch for the current run, with the HTTP and SOCKS5 addresses. */
internal class LanAccessSwitchedMessage(
    private val enabled: Boolean,
    private val http: String,
    private val socks: String,
) : () -> String {
    /**
     * enabled chooses between "on" and "off". Both addresses print as given in either case.
     */
    override fun invoke(): String =
        "LAN access switched ${if (enabled) "on" else "off"} for this run: HTTP on $http, SOCKS5 on $socks"
}
