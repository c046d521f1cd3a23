/*
 * Builds, only when invoked, a warning line that carries the given message after redactedString
 * with 256.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineHandleNativeCallInlinedWarning1(
    private val message: String
) : () -> String {
    override fun invoke(): String =
        "JavaScript warning: ${KLLogManager.redactedString(message, 256)}"
}
