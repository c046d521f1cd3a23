/*
 * Builds, only when invoked, the elapsed-time message for a script run.
 */
package com.CalreZa.KLNEKit.JavaScript

import java.util.Locale

private class KLSJSEngineFinishExecutionInlinedDeveloper1(
    private val elapsedSeconds: Double
) : () -> String {
    /**
     * Locale.US keeps a dot as the decimal separator, so 2.06 gives "2.1s".
     */
    override fun invoke(): String =
        "JavaScript script execution took ${"%.1f".format(Locale.US, elapsedSeconds)}s"
}
