/*
 * Supplies a fixed message saying that the origin IP is used.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import ci.Thunk

class WriteToSessionDeveloperLog1 : Thunk<String> {
    override fun invoke(): String = "[RESOLVE] Use origin IP"
}
