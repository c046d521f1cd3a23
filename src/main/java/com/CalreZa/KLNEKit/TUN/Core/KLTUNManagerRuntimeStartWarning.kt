/*
 * Builds the runtime-start failure warning only when invoked; it accepts any Throwable.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerRuntimeStartWarning(
    private val e: Throwable
) : () -> String {
    override fun invoke(): String {
        return "TUN runtime failed to start: ${e.message}"
    }
}
