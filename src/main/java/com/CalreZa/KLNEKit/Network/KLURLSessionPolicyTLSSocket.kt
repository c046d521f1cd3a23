/*
 * Wraps a policy TCP stream in TLS and presents it to the delegate as a plain TCP socket. Connect
 * only opens the stream; the TLS connection is built and handshaken once the stream reports
 * connected. Encrypted bytes from the stream are fed into the TLS connection, and its decrypted
 * data and connect/disconnect events go to this socket's delegate. One lock guards the flags that
 * let a read requested while data is being fed wait until feeding ends. Close is reported to the
 * delegate at most once.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.SSL.KLTLSConnection

import java.io.IOException

import javax.net.ssl.SSLEngine

/**
 * 在 `KLPolicyTCPSocket` 之上建立 TLS 连接，
 * 把解密后的数据以普通 TCP socket 的回调形式交给上层 delegate。
 */
internal class KLURLSessionPolicyTLSSocket(
    private val stream: KLPolicyTCPSocket,
    private val engine: SSLEngine,
) : KLTCPBaseSocket(), KLTCPSocketDelegate, KLTLSConnection.Delegate {
    /**
     * Guards connected, readPending, feeding and closeNotified; tls itself is assigned outside it.
     */
    private val lock = Any()
    private var tls: KLTLSConnection? = null
    private var connected = false
    private var readPending = false
    private var feeding = false
    private var closeNotified = false

    /**
     * The TLS parameters are ignored; the handshake uses the engine given at construction.
     */
    override fun connect(
        host: String,
        port: Int,
        tls: Boolean,
        serverName: String?,
        skipCertificateVerification: Boolean,
        alpn: List<String>,
    ) {
        stream.delegate = this
        stream.connect(host, port)
    }

    override fun write(data: ByteArray, tag: Int?) {
        tls?.write(data)
        // Completion is reported as soon as the data is handed to the TLS connection, not when the
        // stream finishes writing.
        delegate?.tcpSocketDidWrite(this, data.size, tag)
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun read(count: Long?) {
        requestRead()
    }

    override fun read(toData: ByteArray) {
        requestRead()
    }

    override fun close() {
        synchronized(lock) {
            // Setting closeNotified here means a later notifyClosed delivers nothing to the
            // delegate.
            closeNotified = true
        }
        runCatching { tls?.close() }
        stream.close()
    }

    override val host: String get() = stream.host

    override val port: Int get() = stream.port

    override val isClosed: Boolean
        get() {
            val notified = synchronized(lock) { closeNotified }
            return notified || stream.isClosed
        }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // The TLS connection exists only after the stream connects, so writes and reads before
        // that do nothing.
        val connection = KLTLSConnection(engine = engine, socket = stream)
        connection.delegate = this
        tls = connection
        connection.startHandshake()
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val connection = tls ?: return
        synchronized(lock) {
            feeding = true
        }
        connection.feedEncryptedData(data)
        // 喂数据期间到来的读请求在这里补发
        val shouldRead = synchronized(lock) {
            feeding = false
            connected && readPending && !closeNotified
        }
        // A requestRead during feedEncryptedData sets readPending but skips stream.read because
        // feeding is true; the read is issued here instead.
        if (shouldRead) stream.read()
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesLength: Int, tag: Int?) {
        // 应用层写入完成已在 write 中立即回调，底层加密写入无需再转发。
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        notifyClosed(error)
    }

    override fun tlsConnectionDidConnect(connection: KLTLSConnection) {
        synchronized(lock) {
            connected = true
        }
        delegate?.tcpSocketDidConnect(this)
    }

    override fun tlsConnectionDidDisconnect(connection: KLTLSConnection) {
        notifyClosed(null)
        stream.close()
    }

    override fun tlsConnectionDidRead(connection: KLTLSConnection, data: ByteArray) {
        synchronized(lock) {
            // A delivered read satisfies the pending request, so the next stream read waits for a
            // new read call.
            readPending = false
        }
        delegate?.tcpSocketDidRead(this, data)
    }

    private fun requestRead() {
        val shouldRead = synchronized(lock) {
            readPending = true
            !feeding
        }
        if (shouldRead) stream.read()
    }

    private fun notifyClosed(error: Exception?) {
        val wasConnected = synchronized(lock) {
            // Returning inside synchronized leaves notifyClosed, so the stream close and TLS
            // disconnect reach the delegate only once.
            if (closeNotified) return
            closeNotified = true
            connected
        }
        // A close with no error before TLS reported connected is turned into a handshake-failure
        // IOException.
        delegate?.tcpSocketDidClose(
            this,
            error ?: if (wasConnected) null else IOException("TLS handshake through the policy failed"),
        )
    }
}
