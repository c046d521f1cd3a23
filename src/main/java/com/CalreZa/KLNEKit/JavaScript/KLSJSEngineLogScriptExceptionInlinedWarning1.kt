/*
 * Builds, only when invoked, the warning that a script raised an exception, without any detail.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineLogScriptExceptionInlinedWarning1(
    private val execution: KLSJSEngine.Execution
) : () -> String {
    /**
     * The script name goes through redactedString with 80.
     */
    override fun invoke(): String =
        "JavaScript script ${KLLogManager.redactedString(execution.script.name, 80)} raised an exception"
}
