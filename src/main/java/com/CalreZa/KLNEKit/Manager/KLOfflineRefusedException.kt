package com.CalreZa.KLNEKit.Manager

import java.net.SocketException

/**
 * Raised when [KLOfflineGuard] refuses a dial because there is no network at all, so the dial
 * fails at once instead of waiting for a timeout.
 */
internal class KLOfflineRefusedException(
    val protocol: String,
    val host: String? = null,
    val port: Int? = null,
) : SocketException(
        "${protocol.ifBlank { "dial" }}${host?.let { " to $it:${port ?: 0}" }.orEmpty()} refused: there is no network",
    ) {
    companion object {
        private const val CAUSE_CHAIN_CAP = 8

        /** Walks at most eight causes, stopping at a cause that refers to itself. */
        fun isOfflineRefusal(e: Throwable?): Boolean {
            var current: Throwable? = e
            var depth = 0
            while (current != null && depth < CAUSE_CHAIN_CAP) {
                if (current is KLOfflineRefusedException) return true
                val cause = current.cause
                if (cause === current) return false
                current = cause
                depth++
            }
            return false
        }
    }
}
