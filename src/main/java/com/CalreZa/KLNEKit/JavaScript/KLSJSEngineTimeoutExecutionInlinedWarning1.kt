/*
 * Builds, only when invoked, the warning that a script ran past its timeout.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager
import java.util.Locale

private class KLSJSEngineTimeoutExecutionInlinedWarning1(
    private val execution: KLSJSEngine.Execution
) : () -> String {
    /**
     * The timeout prints with three decimals in Locale.US, so a timeout of 1.5 gives "1.500s".
     */
    override fun invoke(): String =
        "JavaScript script ${KLLogManager.redactedString(execution.script.name, 80)} timed out after ${
            "%.3fs".format(Locale.US, execution.script.timeout)
        }"
}
