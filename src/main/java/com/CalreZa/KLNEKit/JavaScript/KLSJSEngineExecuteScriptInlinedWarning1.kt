/*
 * Builds, only when invoked, the warning for a script skipped because execution admission is full.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineExecuteScriptInlinedWarning1(
    private val script: KLSJSScript
) : () -> String {
    /**
     * The script name goes through redactedString with 80.
     */
    override fun invoke(): String =
        "JavaScript execution admission is full; skipped script '${KLLogManager.redactedString(script.name, 80)}'"
}
