/*
 * Builds a developer log message for a connected socket; the fast-open flag is read from the
 * shared BooleanRef only when the message is built.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import kotlin.jvm.internal.Ref

internal class KLTCPSocketConnectStateLogDeveloper(
    private val host: String,
    private val port: Int,
    private val enableTLS: Boolean,
    private val fastOpenDeferred: Ref.BooleanRef,
) : () -> String {
    override fun invoke(): String =
        "TCP socket connected remote=$host:$port TLS=$enableTLS " +
            "fastOpenDeferred=${fastOpenDeferred.element}"
}
