package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import java.nio.ByteBuffer
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException

/**
 * TLS through an SSLEngine over a TCP socket that is already connected. The owner stays the
 * socket's delegate and hands every encrypted read to feedEncryptedData; plaintext goes out
 * through write. While the handshake runs, the connection asks the socket for more bytes itself;
 * after tlsConnectionDidConnect the owner issues the reads. Delegate calls are made outside the
 * connection's lock.
 */
class KLTLSConnection(private val engine: SSLEngine, private val socket: KLTCPBaseSocket) {
    interface Delegate {
        fun tlsConnectionDidConnect(connection: KLTLSConnection)
        fun tlsConnectionDidDisconnect(connection: KLTLSConnection)
        fun tlsConnectionDidRead(connection: KLTLSConnection, data: ByteArray)
    }

    var delegate: Delegate? = null

    private val lock = Any()
    private var inbound: ByteBuffer = ByteBuffer.allocate(0)
    private var handshaking = true
    private var closed = false
    // Plaintext written before the handshake finished, sent once it has.
    private val pendingWrites = ArrayList<ByteArray>()

    fun startHandshake() {
        try {
            synchronized(lock) { engine.beginHandshake() }
        } catch (e: SSLException) {
            disconnect()
            return
        }
        drive()
    }

    fun feedEncryptedData(data: ByteArray) {
        synchronized(lock) {
            if (closed) return
            val merged = ByteBuffer.allocate(inbound.remaining() + data.size)
            merged.put(inbound).put(data).flip()
            inbound = merged
        }
        drive()
    }

    fun write(data: ByteArray) {
        try {
            synchronized(lock) {
                if (closed) return
                if (handshaking) {
                    pendingWrites.add(data.copyOf())
                    return
                }
                // Sent under the lock, so records reach the socket in the order they were wrapped.
                val out = wrap(data)
                if (out.isNotEmpty()) socket.write(out)
            }
        } catch (e: SSLException) {
            disconnect()
            return
        }
    }

    fun close() {
        val out = synchronized(lock) {
            if (closed) return
            closed = true
            engine.closeOutbound()
            runCatching { wrap(ByteArray(0)) }.getOrDefault(ByteArray(0))
        }
        if (out.isNotEmpty()) runCatching { socket.write(out) }
    }

    // Runs the handshake and unwraps what has arrived, then reports the outcome to the delegate.
    private fun drive() {
        val toSend = ArrayList<ByteArray>()
        val plain = ArrayList<ByteArray>()
        var connected = false
        var needRead = false
        var ended = false
        try {
            synchronized(lock) {
                if (closed) return
                loop@ while (true) {
                    when (engine.handshakeStatus) {
                        SSLEngineResult.HandshakeStatus.NEED_WRAP -> toSend.add(wrap(ByteArray(0)))
                        SSLEngineResult.HandshakeStatus.NEED_TASK -> {
                            while (true) engine.delegatedTask?.run() ?: break
                        }
                        SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                        SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                            val result = unwrap(plain)
                            if (result.status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                                needRead = true
                                break@loop
                            }
                            if (result.status == SSLEngineResult.Status.CLOSED) {
                                ended = true
                                break@loop
                            }
                        }
                        else -> {
                            if (handshaking) {
                                handshaking = false
                                connected = true
                                for (data in pendingWrites) toSend.add(wrap(data))
                                pendingWrites.clear()
                            }
                            while (inbound.hasRemaining()) {
                                val result = unwrap(plain)
                                if (result.status == SSLEngineResult.Status.CLOSED) {
                                    ended = true
                                    break
                                }
                                if (result.status != SSLEngineResult.Status.OK) break
                                if (engine.handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING &&
                                    engine.handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED
                                ) continue@loop
                            }
                            break@loop
                        }
                    }
                }
                if (ended) closed = true
                for (data in toSend) if (data.isNotEmpty()) socket.write(data)
            }
        } catch (e: SSLException) {
            synchronized(lock) { closed = true }
            ended = true
        }
        if (connected) delegate?.tlsConnectionDidConnect(this)
        for (data in plain) delegate?.tlsConnectionDidRead(this, data)
        if (ended) {
            delegate?.tlsConnectionDidDisconnect(this)
            return
        }
        if (needRead && !connected) socket.read()
    }

    private fun wrap(data: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(data)
        var output = ByteBuffer.allocate(engine.session.packetBufferSize)
        val result = java.io.ByteArrayOutputStream()
        while (true) {
            output.clear()
            val status = engine.wrap(input, output)
            if (status.status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                output = ByteBuffer.allocate(output.capacity() * 2)
                continue
            }
            output.flip()
            result.write(output.array(), 0, output.limit())
            if (status.status == SSLEngineResult.Status.CLOSED || !input.hasRemaining()) break
        }
        return result.toByteArray()
    }

    private fun unwrap(plain: MutableList<ByteArray>): SSLEngineResult {
        var output = ByteBuffer.allocate(engine.session.applicationBufferSize)
        while (true) {
            val result = engine.unwrap(inbound, output)
            if (result.status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                output = ByteBuffer.allocate(output.capacity() * 2)
                continue
            }
            output.flip()
            if (output.hasRemaining()) {
                val bytes = ByteArray(output.remaining())
                output.get(bytes)
                plain.add(bytes)
            }
            return result
        }
    }

    private fun disconnect() {
        synchronized(lock) { closed = true }
        delegate?.tlsConnectionDidDisconnect(this)
    }
}
