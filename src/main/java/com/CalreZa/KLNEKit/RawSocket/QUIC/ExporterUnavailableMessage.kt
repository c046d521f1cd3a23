/*
 * Lazily formats a message that the TLS exporter is unavailable, naming the throwable's class and
 * message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class ExporterUnavailableMessage(
    private val throwable: Throwable,
) : () -> String {
    override fun invoke(): String = "QUIC TLS exporter unavailable: ${throwable.javaClass.simpleName}: ${throwable.message}"
}
