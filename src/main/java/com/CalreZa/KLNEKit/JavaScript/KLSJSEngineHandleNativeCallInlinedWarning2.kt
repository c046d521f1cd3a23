/*
 * Builds, only when invoked, an error-labelled line that carries the given message after
 * redactedString with 256.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineHandleNativeCallInlinedWarning2(
    private val message: String
) : () -> String {
    override fun invoke(): String =
        "JavaScript error: ${KLLogManager.redactedString(message, 256)}"
}
