/*
 * An IOException that adds a typed Code and an optional relay result string, so handlers can
 * branch without parsing the message.
 */
package com.CalreZa.KLNEKit.Network

import java.io.IOException

/** A typed transport failure. */
class KLMonoTransportException(
    val code: Code,
    message: String,
    val result: String? = null,
    cause: Throwable? = null,
) : IOException(message, cause) {
    /**
     * Each code carries a fixed integer, one through eight.
     */
    enum class Code(val value: Int) {
        UnknownSession(1), Conflict(2), Rejected(3), RetryBudget(4),
        RemoteResult(5), Protocol(6), Overflow(7), Connect(8),
    }
}
