/*
 * Carries the payload, response and error of one URL session request.
 */
package com.CalreZa.KLNEKit.Network

data class KLURLSessionResult(
    val data: ByteArray?,
    val response: KLURLResponse?,
    val error: Throwable?,
)
