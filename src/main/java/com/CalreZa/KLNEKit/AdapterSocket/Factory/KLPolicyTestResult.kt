/*
 * Holds one policy test's outcome and turns it into a string-keyed map.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

data class KLPolicyTestResult(
    val success: Boolean,
    val durationMillis: Long?,
    val statusCode: Int,
    val url: String,
    val error: String?
) {
    fun toDictionary(): Map<String, Any> = buildMap {
        put("success", success)
        put("status_code", statusCode)
        put("url", url)
        // A null duration or error leaves its key out rather than storing null.
        durationMillis?.let { put("duration_ms", it) }
        error?.let { put("error", it) }
    }
}
