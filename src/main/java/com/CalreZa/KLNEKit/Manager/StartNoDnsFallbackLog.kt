/*
 * Start-time message with the same text as the reload variant, for falling back to system DNS.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class StartNoDnsFallbackLog : Thunk<String> {
    override fun invoke() = "No DNS service configured, falling back to system DNS"
}
