package com.CalreZa.KLNEKit.Network.HTTP3

/**
 * Lazy info-log message for a connected client; the text is built only when it is logged.
 */
internal class KLHTTP3ClientConnectedMessage(
    private val client: KLHTTP3Client
) : () -> String {
    /**
     * Host and port are read when the message is logged, not when it is built.
     */
    override fun invoke(): String = "[HTTP3] Connected to ${client.host}:${client.port}"
}
