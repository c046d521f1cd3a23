/*
 * Runs a TLS client over bytes the caller moves, not over a network connection. A KLEXTLSSocket
 * wraps CallbackTransportSocket, which sends encrypted writes to
 * parameters.transport.writeEncrypted and turns each read request into readEncrypted. The caller
 * pushes received ciphertext in through feedEncryptedData. This endpoint is the TLS socket's
 * delegate and forwards connect, decrypted data and close to parameters.listener. A shared closing
 * flag, set by a local close or by the TLS close callback, makes every later entry point return
 * early.
 */
package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Network.KLEXTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

internal class DefaultKLTLSClientEndpoint(
    private val parameters: KLTLSClientEndpoint.Parameters
) : KLTLSClientEndpoint, KLTCPSocketDelegate {
    /**
     * didClose lets listener.didClose fire at most once, started makes start run once, and closing
     * gates all input and output.
     */
    private var didClose = false
    private var closing = false
    private var started = false
    private val transport = CallbackTransportSocket(parameters)
    private val tlsSocket = KLEXTLSSocket(transport, directCopy = false).also {
        it.delegate = this
    }

    override val negotiatedApplicationProtocol: String?
        get() = tlsSocket.negotiatedApplicationProtocol

    override fun start() {
        if (started || closing) {
            return
        }
        started = true
        tlsSocket.startHandshakeOnConnectedSocket(parameters.peerName, parameters.port, parameters.skipVerify, parameters.alpn)
        // Checked again because the handshake may already have closed the endpoint through
        // tcpSocketDidClose; only an open endpoint asks the transport for more encrypted bytes.
        if (!closing) {
            tlsSocket.read()
        }
    }

    override fun feedEncryptedData(data: ByteArray) {
        if (closing || data.isEmpty()) {
            return
        }
        // The fed bytes are handed to the TLS socket as if the transport had read them, then
        // another read is requested so ciphertext keeps flowing.
        tlsSocket.tcpSocketDidRead(transport, data)
        if (!closing) {
            tlsSocket.read()
        }
    }

    override fun writePlaintext(data: ByteArray) {
        if (closing || data.isEmpty()) {
            return
        }
        tlsSocket.write(data, null)
    }

    override fun close() {
        if (closing) {
            return
        }
        closing = true
        // Detaching the delegate first means the TLS socket's close callbacks no longer reach this
        // endpoint, so a local close does not reach listener.didClose through tcpSocketDidClose.
        tlsSocket.delegate = null
        tlsSocket.close()
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        if (!closing) {
            parameters.listener.didConnect()
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (!closing && data.isNotEmpty()) {
            parameters.listener.didReadPlaintext(data)
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, count: Int, tag: Int?) = Unit

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        if (didClose) {
            return
        }
        // Also sets closing, so starts, feeds and writes after a TLS-side close are ignored.
        didClose = true
        closing = true
        parameters.listener.didClose(e)
    }

    // Stands in for a real socket: encrypted bytes go to and come from the caller's transport.
    class CallbackTransportSocket(
        private val parameters: KLTLSClientEndpoint.Parameters
    ) : KLTCPBaseSocket() {
        private var closed = false

        override val host: String
            get() = parameters.peerName
        override val port: Int
            get() = parameters.port
        override val isClosed: Boolean
            get() = closed

        /**
         * Does nothing, because the handshake is started on the already-connected transport
         * through startHandshakeOnConnectedSocket.
         */
        override fun connect(host: String, port: Int, useTLS: Boolean, tlsServerName: String?, skipCertVerification: Boolean, alpn: List<String>) = Unit

        override fun write(data: ByteArray) {
            write(data, null)
        }

        override fun write(data: ByteArray, tag: Int?) {
            if (closed || data.isEmpty()) {
                return
            }
            parameters.transport.writeEncrypted(data)
        }

        /**
         * The requested length is ignored; each read just asks the transport for more encrypted
         * data.
         */
        override fun read(length: Long?) {
            if (!closed) {
                parameters.transport.readEncrypted()
            }
        }

        /**
         * The buffer is not used; this behaves like read(null).
         */
        override fun read(toData: ByteArray) = read(null)

        /**
         * Only sets the flag, after which writes and reads become no-ops; nothing is sent to the
         * transport.
         */
        override fun close() {
            closed = true
        }
    }
}
