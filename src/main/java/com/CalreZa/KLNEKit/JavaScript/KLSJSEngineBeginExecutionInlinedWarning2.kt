/*
 * Builds, only when invoked, the warning logged when a script execution fails.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineBeginExecutionInlinedWarning2(
    private val execution: KLSJSEngine.Execution
) : () -> String {
    /**
     * The script name goes through KLLogManager.redactedString with 80.
     */
    override fun invoke(): String =
        "JavaScript script ${KLLogManager.redactedString(execution.script.name, 80)} execution failed"
}
