package com.CalreZa.KLNEKit.Manager

import java.net.SocketException

/**
 * Raised when a socket could not be kept out of the TUN, so it was not dialled.
 */
internal class KLProtectRefusedException(
    val kind: String,
) : SocketException(
        "Protect refused for a $kind socket: it could not be kept out of the TUN, so it was not dialled",
    ) {
    companion object {
        private const val CAUSE_CHAIN_CAP = 8

        /** Walks at most eight causes, stopping at a cause that refers to itself. */
        fun isProtectRefusal(e: Throwable?): Boolean {
            var current: Throwable? = e
            var depth = 0
            // A null input returns false. The cap ends cycles such as A->B->A after eight checks.
            while (current != null && depth < CAUSE_CHAIN_CAP) {
                if (current is KLProtectRefusedException) return true
                val cause = current.cause
                // A self-cause would otherwise repeat the same check until the cap is reached.
                if (cause === current) return false
                current = cause
                depth++
            }
            return false
        }
    }
}
