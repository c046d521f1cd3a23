/*
 * Builds, only when invoked, the warning for a failed script fetch, naming both the URL and the
 * error.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class KLSJSEngineFetchFromURLInlinedWarning1(
    private val urlString: String,
    private val error: Throwable
) : () -> String {
    /**
     * The URL and the error each pass through a KLLogManager summary with 160.
     */
    override fun invoke(): String =
        "Cannot load JavaScript script from ${KLLogManager.urlSummary(urlString, 160)}: ${KLLogManager.errorSummary(error, 160)}"
}
