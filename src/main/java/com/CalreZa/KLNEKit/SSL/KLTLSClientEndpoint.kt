package com.CalreZa.KLNEKit.SSL

/**
 * A TLS client whose encrypted bytes travel over a transport the caller owns (the MITM upstream
 * of the HTTP proxy): ciphertext is asked for and handed over through [Transport], plaintext and
 * the connection's events go to [Listener].
 */
interface KLTLSClientEndpoint {
    val negotiatedApplicationProtocol: String?

    /** Begins the handshake. */
    fun start()

    /** Ciphertext the transport read from the server. */
    fun feedEncryptedData(data: ByteArray)

    fun writePlaintext(data: ByteArray)

    fun close()

    interface Transport {
        /** Asks the transport for the next ciphertext; it comes back through feedEncryptedData. */
        fun readEncrypted()

        fun writeEncrypted(data: ByteArray)
    }

    interface Listener {
        fun didConnect()

        fun didReadPlaintext(data: ByteArray)

        fun didClose(error: Exception?)
    }

    class Parameters(
        val peerName: String,
        val port: Int,
        val skipVerify: Boolean,
        val alpn: List<String>,
        val transport: Transport,
        val listener: Listener,
    )

    fun interface Factory {
        fun create(parameters: Parameters): KLTLSClientEndpoint
    }

    companion object {
        fun defaultFactory(): Factory = Factory { DefaultKLTLSClientEndpoint(it) }
    }
}
