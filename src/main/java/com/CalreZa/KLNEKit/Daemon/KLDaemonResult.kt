/*
 * Pass or fail outcome with a message and optional detail lines; ok and fail build each kind.
 */
package com.CalreZa.KLNEKit.Daemon

class KLDaemonResult(
    val ok: Boolean,
    val message: String,
    val details: List<String> = emptyList()
) {
    companion object {
        fun ok(message: String = "") = KLDaemonResult(true, message)
        fun fail(message: String, details: List<String> = emptyList()) =
            KLDaemonResult(false, message, details)
    }
}
