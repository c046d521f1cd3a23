/*
 * Builds, only when invoked, the warning that a script's source could not be loaded.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineExecuteScriptInlinedWarning3(
    private val script: KLSJSScript
) : () -> String {
    /**
     * Only the script name appears, with no path or cause.
     */
    override fun invoke(): String =
        "Cannot load JavaScript script ${KLLogManager.redactedString(script.name, 80)}"
}
