/*
 * Builds, only when invoked, a developer message for an uncaught script exception, with the given
 * detail appended.
 */
package com.CalreZa.KLNEKit.JavaScript

private class KLSJSEngineLogScriptExceptionInlinedDeveloper1(
    private val execution: KLSJSEngine.Execution,
    private val detail: String
) : () -> String {
    override fun invoke(): String =
        "[JS] Uncaught exception in script '${execution.script.name}': $detail"
}
