/*
 * Builds, only when invoked, a developer message naming a script that failed to load.
 */
package com.CalreZa.KLNEKit.JavaScript

private class KLSJSEngineLoadSourceForExecutionInlinedDeveloper1(
    private val execution: KLSJSEngine.Execution
) : () -> String {
    /**
     * The script name and scriptPath appear as is.
     */
    override fun invoke(): String =
        "[JS] Cannot load script '${execution.script.name}' from ${execution.script.scriptPath}"
}
