/*
 * Carries a download's saved file, response and error, each possibly null.
 */
package com.CalreZa.KLNEKit.Network

import java.io.File

data class KLURLSessionDownloadResult(
    val location: File?,
    val response: KLURLResponse?,
    val error: Throwable?
)
