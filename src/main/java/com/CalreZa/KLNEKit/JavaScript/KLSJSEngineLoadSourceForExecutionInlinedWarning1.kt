/*
 * Builds, only when invoked, the warning for a script whose source failed to load.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineLoadSourceForExecutionInlinedWarning1(
    private val execution: KLSJSEngine.Execution
) : () -> String {
    /**
     * Only the script name appears, after redactedString with 80.
     */
    override fun invoke(): String =
        "Cannot load JavaScript script ${KLLogManager.redactedString(execution.script.name, 80)}"
}
