/*
 * On invoke, picks "http-listen" when http is true and "socks5-listen" otherwise, then appends a
 * fixed note about the listener password.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk

class ProcessListenAliasLog(private val http: Boolean) : Thunk {
    override fun invoke(): String {
        return (if (this.http) "http-listen" else "socks5-listen") + " listener password ignored; set http-auth to require credentials"
    }
}
