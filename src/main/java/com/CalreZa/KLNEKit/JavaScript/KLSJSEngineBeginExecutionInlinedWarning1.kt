/*
 * Builds, only when invoked, the warning for a script skipped under high memory usage.
 */
package com.CalreZa.KLNEKit.JavaScript

private class KLSJSEngineBeginExecutionInlinedWarning1(
    private val memoryUsage: Long,
    private val execution: KLSJSEngine.Execution
) : () -> String {
    /**
     * Reads memoryUsage and the raw script name on each call.
     */
    override fun invoke(): String =
        "[JS] Memory usage high ($memoryUsage MB), skipping script '${execution.script.name}' after exceeding the JS increment budget"
}
