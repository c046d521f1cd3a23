/*
 * Fixed reload message that system DNS is used because no DNS service is configured.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadNoDnsFallbackLog : Thunk<String> {
    override fun invoke() = "No DNS service configured, falling back to system DNS"
}
