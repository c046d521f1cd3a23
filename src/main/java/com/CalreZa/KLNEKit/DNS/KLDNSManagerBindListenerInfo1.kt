package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Severity: INFO
 *
 * Message:
 * Local DNS port $host:$port was still held by the socket stop closed; bound on attempt $attempt after $waitedMs ms
 */
class KLDNSManagerBindListenerInfo1(
    private val attempts: Ref.IntRef,
    private val started: Long
) : Function0<String> {
    override fun invoke(): String {
        val (host, port) = KLDNSManager.host to KLDNSManager.port
        val attempt = attempts.element
        // Whole milliseconds since started, truncated; started must be a System.nanoTime value,
        // e.g. 2_500_000 ns gives 2 ms.
        val waitedMs = (System.nanoTime() - started) / 1_000_000
        return "Local DNS port $host:$port was still held by the socket stop closed; bound on attempt $attempt after $waitedMs ms"
    }
}
