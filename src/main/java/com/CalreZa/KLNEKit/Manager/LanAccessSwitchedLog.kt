/*
 * Builds the message for a LAN access toggle, giving the new state and the HTTP and SOCKS5
 * addresses.
 */
package com.CalreZa.KLNEKit.Manager

class LanAccessSwitchedLog(
    private val enabled: Boolean,
    private val http: String,
    private val socks: String
) : () -> String {
    override fun invoke(): String {
        // Example: enabled true gives "switched on".
        val state = if (enabled) "on" else "off"
        return "LAN access switched $state for this run: HTTP on $http, SOCKS5 on $socks"
    }
}
