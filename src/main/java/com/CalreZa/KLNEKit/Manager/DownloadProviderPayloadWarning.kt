/*
 * Builds, when invoked, the warning for a failed rule provider download, showing the URL and error
 * summaries.
 */
package com.CalreZa.KLNEKit.Manager

class DownloadProviderPayloadWarning(private val url: String, private val error: Exception) : Function0<String> {
    override fun invoke() =
        "Rule provider download ${KLLogManager.urlSummary(url, 160)} failed: ${KLLogManager.errorSummary(error, 160)}"
}
