/*
 * Supplies a fixed log line for closing a monitoring session after a push write stalled.
 */
package com.CalreZa.KLNEKit.Communication

internal class KLComServerSessionPushWriteStalledLog : () -> String {
    override fun invoke(): String {
        return "Closing COM monitoring session after a stalled push write"
    }
}
