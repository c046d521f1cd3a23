/*
 * Builds, only when invoked, a verbose line that puts the given message behind a "[JS]" prefix.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineHandleNativeCallInlinedVerbose1(
    private val message: String
) : () -> String {
    override fun invoke(): String =
        "[JS] ${KLLogManager.redactedString(message, 256)}"
}
