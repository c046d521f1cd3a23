/*
 * Builds, only when invoked, the warning that the source load queue has no room for this script.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineLoadScriptSourceAsyncInlinedWarning1(
    private val script: KLSJSScript
) : () -> String {
    /**
     * The script name goes through redactedString with 80.
     */
    override fun invoke(): String =
        "JavaScript source load queue is full for ${KLLogManager.redactedString(script.name, 80)}"
}
