/*
 * Returns a fixed log line for a reload asked while stopped.
 */
package com.CalreZa.KLNEKit.Manager

internal class ReloadRequestedWhileStoppedMessage : () -> String {
    override fun invoke(): String =
        "Configuration reload requested while the engine is not running"
}
