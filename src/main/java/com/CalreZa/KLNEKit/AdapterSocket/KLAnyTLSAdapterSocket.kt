/*
 * Adapts an AnyTLS session and one stream over it into an adapter socket. initInternalSocket
 * obtains or builds the session and openSocket records the target. Once the session is connected
 * and a target is known, openStreamIfPossible creates a stream and asks it to connect there.
 * Writes made before the stream connects are buffered, then flushed in order. Mutable state is
 * guarded by stateLock, and calls out to the stream, session and delegate happen after the lock is
 * released.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSClient
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSSession
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSSessionDelegate
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSStream
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSStreamDelegate
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket

/**
 * paddingStopCount defaults to -1 for an empty padding scheme and otherwise to its size, e.g. 3
 * for a three-entry scheme; socketFactory is only used when no client supplies the session.
 */
class KLAnyTLSAdapterSocket(val host: String, val port: Int, val password: String, val peerName: String?,
                            val skipVerify: Boolean, val alpn: List<String>, val paddingScheme: List<String>,
                            private val paddingStopCount: Int = if (paddingScheme.isEmpty()) -1 else paddingScheme.size,
                            private val socketFactory: () -> KLTCPSocket = { KLTCPSocket() },
                            private val client: KLAnyTLSClient? = null) : KLAdapterSocket(), KLAnyTLSSessionDelegate, KLAnyTLSStreamDelegate {
    private val stateLock = Any()
    // Bytes accepted by write before the stream connects; pendingWriteBytes holds their total so
    // the limit check needs no summing.
    private val pendingWrites = mutableListOf<ByteArray>()

    // Ensures didDisconnect reaches the delegate at most once and silences read and write
    // callbacks afterwards.
    private var didNotifyDisconnect = false
    private var pendingWriteBytes = 0
    private var stream: KLAnyTLSStream? = null
    // While false, write buffers instead of writing to the stream.
    private var streamConnected = false
    private var targetHost: String? = null
    private var targetPort: Int? = null
    private var tlsSession: KLAnyTLSSession? = null

    // Drains snapshots outside the lock and loops, since writes arriving mid-flush are still
    // buffered; streamConnected turns true only inside the lock once the buffer is seen empty, so
    // no direct write overtakes buffered data.
    private fun flushPendingWrites() {
        while (true) {
            val flushStream: KLAnyTLSStream
            val bufferedWrites: List<ByteArray>
            synchronized(stateLock) {
                flushStream = stream ?: return
                if (pendingWrites.isEmpty()) {
                    streamConnected = true
                    return
                }
                bufferedWrites = pendingWrites.toList()
                pendingWrites.clear()
                pendingWriteBytes = 0
            }
            for (data in bufferedWrites) {
                flushStream.write(data)
            }
        }
    }

    // The first qualifying caller sets Closed, drops stream and buffer, and informs the delegate
    // outside the lock; a sender that is not the current stream is stale and ignored, while a null
    // sender qualifies.
    private fun notifyDisconnected(sender: KLAnyTLSStream? = null) {
        val shouldNotify =
            synchronized(stateLock) {
                if (didNotifyDisconnect) {
                    return@synchronized false
                }
                if (sender != null && stream !== sender) {
                    return@synchronized false
                }

                didNotifyDisconnect = true
                status = KLSocketStatus.Closed
                stream = null
                streamConnected = false
                pendingWrites.clear()
                pendingWriteBytes = 0
                true
            }
        if (shouldNotify) {
            delegate?.didDisconnect(this)
        }
    }

    // Needs a positive target port, no existing stream, a live status and a session that yields a
    // stream; otherwise it returns silently and is retried from openSocket or
    // anyTLSSessionDidConnect.
    private fun openStreamIfPossible() {
        val activeSession =
            synchronized(stateLock) {
                if (targetHost == null || targetPort == null || (targetPort ?: 0) <= 0) {
                    return
                }
                if (stream != null || status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
                    return
                }

                val session = this.tlsSession ?: return
                val createdStream = session.createNewStream() ?: return
                createdStream.delegate = this
                stream = createdStream
                streamConnected = false
                createdStream
            }
        // The stream is already stored as this.stream, so its callbacks pass the identity checks
        // below.
        activeSession.openStream()
        val host = targetHost ?: return
        val port = targetPort ?: return
        activeSession.connectToHost(host, port)
    }

    // If disconnect began while the session was connecting, the session is shut down instead of
    // opening a stream.
    override fun anyTLSSessionDidConnect(session: KLAnyTLSSession) {
        val shouldOpenStream =
            synchronized(stateLock) {
                status != KLSocketStatus.Disconnecting && status != KLSocketStatus.Closed
            }
        if (shouldOpenStream) {
            openStreamIfPossible()
        } else {
            session.disconnect()
        }
    }

    override fun anyTLSSessionDidDisconnect(session: KLAnyTLSSession, e: Exception?) {
        notifyDisconnected()
    }

    // A late or replaced stream is disconnected. streamConnected is set by flushPendingWrites
    // once the buffer has been drained.
    override fun anyTLSStreamDidConnect(stream: KLAnyTLSStream) {
        val shouldNotifyConnect =
            synchronized(stateLock) {
                if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed || this.stream !== stream) {
                    return@synchronized false
                }

                status = KLSocketStatus.Established
                true
            }
        if (!shouldNotifyConnect) {
            stream.disconnect()
            return
        }
        // Flushing before didConnect keeps buffered data ahead of anything the delegate writes in
        // response.
        flushPendingWrites()
        delegate?.didConnect(this)
    }

    override fun anyTLSStreamDidDisconnect(stream: KLAnyTLSStream, e: Exception?) {
        notifyDisconnected(stream)
    }

    override fun anyTLSStreamDidRead(stream: KLAnyTLSStream, data: ByteArray) {
        // The false flag distinguishes this length from the one write records with true.
        val bytes = data.copyOf()
        val shouldDeliver =
            synchronized(stateLock) {
                !didNotifyDisconnect && this.stream === stream
            }
        if (!shouldDeliver) {
            return
        }
        delegate?.recordDataLength(bytes.size.toLong(), false)
        delegate?.didRead(bytes, this)
    }

    override fun anyTLSStreamDidWrite(stream: KLAnyTLSStream) {
        val shouldNotifyWrite =
            synchronized(stateLock) {
                !didNotifyDisconnect && this.stream === stream
            }
        if (shouldNotifyWrite) {
            delegate?.didWrite(null, this)
        }
    }

    // Only the first call acts, preferring to close the stream over the session; Closed is only
    // set by notifyDisconnected, reached from the disconnect callbacks.
    override fun disconnect() {
        val (activeStream, activeSession) =
            synchronized(stateLock) {
                if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
                    return
                }
                status = KLSocketStatus.Disconnecting
                stream to tlsSession
            }
        if (activeStream != null) {
            activeStream.disconnect()
        } else {
            activeSession?.disconnect()
        }
    }

    override val supportsUnderlyingProxy: Boolean
        get() = client != null

    override fun initInternalSocket() {
        val session =
            synchronized(stateLock) {
                if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
                    return
                }
                status = KLSocketStatus.Connecting
                // A client may hand out an existing, possibly connected session; otherwise a new
                // one is built with peerName falling back to host.
                val userSession =
                    client?.getSession(host, port, underlyingProxyFactory) ?: KLAnyTLSSession(
                        1,
                        host,
                        port,
                        password,
                        peerName ?: host,
                        skipVerify,
                        alpn,
                        paddingStopCount,
                        paddingScheme,
                        socketFactory,
                    )
                userSession.delegate = this
                this.tlsSession = userSession
                userSession
            }
        // A session that is already connected gets its stream at once; otherwise
        // anyTLSSessionDidConnect opens it.
        if (session.isConnected) {
            openStreamIfPossible()
        } else {
            session.startSession()
        }
    }

    override fun isCancelled(): Boolean =
        synchronized(stateLock) {
            status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed
        }

    override fun isDisconnected(): Boolean =
        synchronized(stateLock) {
            // && binds tighter than ||, so Disconnecting counts only once the stream has been
            // dropped.
            status == KLSocketStatus.Closed || status == KLSocketStatus.Disconnecting && stream == null
        }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        synchronized(stateLock) {
            if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
                return
            }

            // The resolved address is preferred over the host name.
            targetHost = session.ipAddress ?: session.host
            targetPort = session.port
        }
        if (this.tlsSession?.isConnected == true) {
            openStreamIfPossible()
        }
    }

    internal fun pendingWriteBytesForTesting(): Int =
        synchronized(stateLock) {
            pendingWriteBytes
        }

    override fun readData() {
        val activeStream =
            synchronized(stateLock) {
                if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
                    return
                }
                stream
            }
        activeStream?.readData()
    }

    override fun startAdapter() {
        chosen = true
        delegate?.didBecomeReadyToForward(this)
    }

    override fun write(data: ByteArray, tag: Int?) {
        val bytes = data.copyOf()
        val bufferedWrite: Boolean
        val activeStream: KLAnyTLSStream?
        val disconnectStream: KLAnyTLSStream?
        val disconnectSession: KLAnyTLSSession?
        synchronized(stateLock) {
            if (status == KLSocketStatus.Disconnecting || status == KLSocketStatus.Closed) {
                return
            }

            // Here bufferedWrite only means the write was accepted; it goes straight to the
            // stream.
            if (streamConnected) {
                bufferedWrite = true
                activeStream = stream
                disconnectStream = null
                disconnectSession = null
            } else {
                // Until the stream connects, writes are buffered up to the stream's read buffer limit;
                // exceeding it tears the connection down.
                val remainingBytes = KLAnyTLSStream.maximumReadBufferBytes() - pendingWriteBytes
                // If the limit were 100 with 60 bytes pending, a 40-byte write fits exactly while
                // a 41-byte write exceeds the remaining 40 and starts teardown.
                if (bytes.size > remainingBytes) {
                    pendingWrites.clear()
                    pendingWriteBytes = 0
                    status = KLSocketStatus.Disconnecting
                    val session = stream
                    bufferedWrite = false
                    activeStream = null
                    disconnectStream = session
                    // The session is closed only when there is no stream to close.
                    disconnectSession = if (session == null) tlsSession else null
                } else {
                    pendingWrites.add(bytes)
                    pendingWriteBytes += bytes.size
                    bufferedWrite = true
                    activeStream = null
                    disconnectStream = null
                    disconnectSession = null
                }
            }
        }
        // With nothing to close, notifyDisconnected is called directly so the delegate still hears
        // of it.
        if (!bufferedWrite) {
            when {
                disconnectStream != null -> disconnectStream.disconnect()
                disconnectSession != null -> disconnectSession.disconnect()
                else -> notifyDisconnected()
            }
            return
        }
        // Recorded on acceptance, so buffered bytes count too.
        delegate?.recordDataLength(bytes.size.toLong(), true)
        activeStream?.write(bytes)
    }
}
