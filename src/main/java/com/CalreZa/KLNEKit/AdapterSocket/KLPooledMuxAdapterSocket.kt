/*
 * Exposes one stream of a multiplexed connection as an adapter socket, marked as multiplexed and
 * tagged with a pool endpoint key. The status field coordinates both directions: openSocket sets
 * Established, disconnect sets Disconnecting and a stream close sets Closed. Reads, writes and
 * callbacks pass only while it is Established. Status is read and changed under stateLock, but
 * stream calls and delegate callbacks happen outside it.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStreamDelegate

class KLPooledMuxAdapterSocket(
    private val stream: KLMuxStream,
    endpointKey: String,
    name: String?
) : KLAdapterSocket(), KLMuxStreamDelegate {

    private val stateLock = Any()
    private var disconnectNotified = false

    init {
        this.isMultiplexed = true
        this.poolEndpointKey = endpointKey
        this.name = name
    }

    override fun openSocket(session: KLConnectSession) {
        synchronized(stateLock) {
            // A late open after disconnect or close is ignored, so the socket cannot be revived.
            if (status == KLSocketStatus.Closed || status == KLSocketStatus.Disconnecting) {
                return
            }
            this.session = session
            // Status and the stream delegate are set before stream.open(), so callbacks during
            // open are accepted; status is checked again afterwards because the stream may close
            // meanwhile.
            status = KLSocketStatus.Established
            stream.delegate = this
        }
        stream.open()
        val established = synchronized(stateLock) {
            status == KLSocketStatus.Established
        }
        if (established) {
            delegate?.didConnect(this)
        }
    }

    override fun disconnect() {
        val shouldClose = synchronized(stateLock) {
            // Repeated disconnects close the stream once; didDisconnect comes only from
            // muxStreamDidClose.
            if (status == KLSocketStatus.Closed || status == KLSocketStatus.Disconnecting) {
                false
            } else {
                status = KLSocketStatus.Disconnecting
                true
            }
        }
        if (shouldClose) {
            stream.close()
        }
    }

    override fun readData() {
        val shouldRead = synchronized(stateLock) {
            status == KLSocketStatus.Established
        }
        if (shouldRead) {
            stream.requestRead()
        }
    }

    override fun startAdapter() {
        val established = synchronized(stateLock) {
            status == KLSocketStatus.Established
        }
        if (established) {
            delegate?.didBecomeReadyToForward(this)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        // The caller's array is copied before the stream receives it.
        val payload = data.copyOf()
        val shouldWrite = synchronized(stateLock) {
            status == KLSocketStatus.Established && stream.isOpen
        }
        if (shouldWrite) {
            stream.write(payload)
            // Counted as sent (true); muxStreamDidRead counts received bytes with false.
            delegate?.recordDataLength(payload.size.toLong(), true)
        }
    }

    override fun muxStreamDidRead(stream: KLMuxStream, data: ByteArray) {
        // Callbacks from any other stream are ignored.
        if (stream !== this.stream) return
        val established = synchronized(stateLock) {
            status == KLSocketStatus.Established
        }
        if (established) {
            val copy = data.copyOf()
            delegate?.recordDataLength(copy.size.toLong(), false)
            delegate?.didRead(copy, this)
        }
    }

    override fun muxStreamDidWrite(stream: KLMuxStream, tag: Int?) {
        if (stream !== this.stream) return
        val established = synchronized(stateLock) {
            status == KLSocketStatus.Established
        }
        if (established) {
            // The write tag is not forwarded; didWrite receives null.
            delegate?.didWrite(null, this)
        }
    }

    override fun muxStreamDidClose(stream: KLMuxStream, error: Exception?) {
        if (stream !== this.stream) return
        synchronized(stateLock) {
            // Set before notifying, so later reads, writes and callbacks are refused.
            status = KLSocketStatus.Closed
        }
        notifyDisconnectedOnce()
    }

    private fun notifyDisconnectedOnce() {
        val socketDelegate: KLSocketDelegate?
        synchronized(stateLock) {
            if (disconnectNotified) {
                return
            }
            disconnectNotified = true
            socketDelegate = delegate
        }
        socketDelegate?.didDisconnect(this)
    }
}
