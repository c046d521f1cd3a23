/*
 * Exposes one direct channel over a shared SSH session as an adapter socket. openSocket registers
 * the socket with the session's event fan-out and starts the session if no one else has. Once the
 * session reports a connection, it opens a channel to the resolved target. Channel data goes into
 * readBuffer under readLock and reaches the delegate one block per readData call. A close from any
 * side only sets closePending; flushReadBufferIfPossible then reports it exactly once, after
 * buffered data has drained.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHChannel
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHChannelDelegate
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSession
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSessionDelegate
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSessionOptions
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSessionProvider

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class KLSSHAdapterSocket(
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val publicKey: String,
    val privateKey: String,
    val fingerPrints: List<String>,
    val options: KLSSHSessionOptions,
    internal val sshSession: KLSSHSession = KLSSHSessionProvider.create(),
    private val factoryDelegate: WeakReference<KLSSHAdapterSocketDelegate>? = null
) : KLAdapterSocket(), KLSSHSessionDelegate, KLSSHChannelDelegate {
    /**
     * Set only after a successful open and cleared on every close path, so a null value means
     * writes are silently dropped.
     */
    @Volatile
    private var channel: KLSSHChannel? = null

    private var targetHost: String? = null
    private var targetPort: Int? = null
    @Volatile
    override var status: KLSocketStatus = KLSocketStatus.Invalid

    /**
     * Guards status changes and every read-state field below, so delivery and close decisions see
     * a consistent snapshot.
     */
    private val readLock = Any()
    private var readBuffer = ByteArray(0)
    private var readPending = false
    /**
     * True while a chunk or close is being handed to the delegate, which blocks re-entrant or
     * concurrent delivery.
     */
    private var readDeliveryActive = false
    private var closePending = false
    private var channelReadPaused = false
    /**
     * Never reset, so a socket asks the session for at most one channel in its lifetime.
     */
    private val channelRequested = AtomicBoolean(false)

    override val supportsUnderlyingProxy: Boolean
        get() = false

    override fun initInternalSocket() { }

    override fun isCancelled(): Boolean {
        return status == KLSocketStatus.Disconnecting || isDisconnected()
    }

    override fun isDisconnected(): Boolean {
        // disconnect clears channel in the same locked block where it sets Disconnecting, so in
        // practice this becomes true as soon as disconnect runs.
        return status == KLSocketStatus.Closed ||
            (status == KLSocketStatus.Disconnecting && channel == null)
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)
        if (isCancelled()) { return }

        // Prefers an already resolved address over the host name.
        targetHost = session.ipAddress ?: session.host
        targetPort = session.port
        // Registered before connect is called so the session's connect event reaches this socket.
        KLSSHSessionEventFanOut.of(sshSession).add(this)

        if (!sshSession.isAvailable) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Policy type SSH is parsed but SSH runtime is not available"
                }, level)
            }
            disconnect()
            return
        }

        // The session may already be up for another socket, in which case no connect event will
        // follow, so the channel is opened directly.
        if (sshSession.isConnected) {
            openChannelIfPossible()
            return
        }

        // Avoids a second connect while another socket's connect is still in progress.
        if (!sshSession.isConnecting) {
            sshSession.connect(host, port, username, password, publicKey, privateKey, fingerPrints, options)
        }
    }

    override fun disconnect() {
        // The channel is detached under the lock but closed after the lock is released.
        val channelToClose = synchronized(readLock) {
            if (isCancelled()) { return }
            status = KLSocketStatus.Disconnecting
            readBuffer = ByteArray(0)
            readPending = false
            closePending = true
            channel.also { channel = null }
        }
        channelToClose?.close()
        // closePending plus Disconnecting makes the flush report the close right away, even with
        // data buffered.
        flushReadBufferIfPossible()
    }

    override fun readData() {
        synchronized(readLock) {
            if (isCancelled()) { return }
            // One request releases at most one block; more buffered data waits for the next
            // readData.
            readPending = true
        }
        flushReadBufferIfPossible()
    }

    override fun write(data: ByteArray, tag: Int?) {
        if (isCancelled()) { return }
        val channel = this.channel ?: return
        delegate?.recordDataLength(data.size.toLong(), true)
        channel.write(data, tag)
    }

    override fun sshSessionDidConnect(session: KLSSHSession) {
        if (isCancelled()) { return }
        openChannelIfPossible()
    }

    override fun sshSessionDidDisconnect(session: KLSSHSession, e: Exception?) {
        channelDidClose()
    }

    override fun sshChannelDidOpen(channel: KLSSHChannel) {
        synchronized(readLock) {
            if (isCancelled()) { return }
            status = KLSocketStatus.Established
        }
        delegate?.didConnect(this)
    }

    override fun sshChannelDidRead(channel: KLSSHChannel, data: ByteArray) {
        synchronized(readLock) {
            if (isCancelled() || closePending) { return }
            readBuffer += data
            // Apply back-pressure once too much unread data is buffered
            if (!channelReadPaused && readBuffer.size >= READ_HIGH_WATERMARK_BYTES) {
                channelReadPaused = true
                channel.pauseReading()
            }
        }
        flushReadBufferIfPossible()
    }

    override fun sshChannelDidWrite(channel: KLSSHChannel, tag: Int?) {
        delegate?.didWrite(null, this)
    }

    override fun sshChannelDidClose(channel: KLSSHChannel, e: Exception?) {
        channelDidClose()
    }

    private fun openChannelIfPossible() {
        val targetHost = this.targetHost ?: return
        val targetPort = this.targetPort ?: return
        // A non-positive port or an existing channel ends the attempt before the one-shot flag is
        // consumed.
        if (targetPort <= 0 || channel != null || isCancelled()) { return }
        if (!channelRequested.compareAndSet(false, true)) { return }

        val createdChannel = sshSession.openDirectChannel(targetHost, targetPort, this)
        if (createdChannel == null) {
            disconnect()
            return
        }
        createdChannel.delegate = this
        // disconnect may have run while openDirectChannel was in progress; in that case the new
        // channel is closed instead of stored.
        val closeIt = synchronized(readLock) {
            if (isCancelled()) {
                true
            } else {
                channel = createdChannel
                false
            }
        }
        if (closeIt) {
            createdChannel.close()
            return
        }
        createdChannel.open()
    }

    private fun flushReadBufferIfPossible() {
        // Loops because a delegate callback can add a read request or a close that the re-entrant
        // call could not deliver while readDeliveryActive was set.
        while (true) {
            // null means the pending close should be reported instead of data
            val chunk = synchronized(readLock) {
                if (readDeliveryActive || status == KLSocketStatus.Closed) { return }
                // A remote close waits until the buffer is empty so pending data is not lost,
                // while a local disconnect is reported at once.
                if (closePending && (readBuffer.isEmpty() || status == KLSocketStatus.Disconnecting)) {
                    readDeliveryActive = true
                    null
                } else if (readPending && readBuffer.isNotEmpty() && !isCancelled()) {
                    readDeliveryActive = true
                    readPending = false
                    takeReadBlockLocked()
                } else {
                    return
                }
            }

            try {
                if (chunk == null) {
                    reportChannelClosed()
                } else {
                    delegate?.recordDataLength(chunk.size.toLong(), false)
                    delegate?.didRead(chunk, this)
                }
            } finally {
                synchronized(readLock) {
                    readDeliveryActive = false
                }
            }
        }
    }

    private fun takeReadBlockLocked(): ByteArray {
        // Example: with 300 KiB buffered, 128 KiB is returned and 172 KiB remains, so reading
        // stays paused; the next take leaves 44 KiB and resumes it.
        val size = minOf(readBuffer.size, READ_BLOCK_BYTES)
        val result = if (size == readBuffer.size) {
            readBuffer.also { readBuffer = ByteArray(0) }
        } else {
            val result = readBuffer.copyOfRange(0, size)
            readBuffer = readBuffer.copyOfRange(size, readBuffer.size)
            result
        }
        if (channelReadPaused && readBuffer.size <= READ_LOW_WATERMARK_BYTES) {
            channelReadPaused = false
            channel?.resumeReading()
        }
        return result
    }

    private fun channelDidClose() {
        synchronized(readLock) {
            // Clearing channel here keeps any later write from reaching the closed channel.
            if (status == KLSocketStatus.Closed) { return }
            channel = null
            closePending = true
        }
        flushReadBufferIfPossible()
    }

    private fun reportChannelClosed() {
        synchronized(readLock) {
            // Because the status is checked and set under the lock, the disconnect callbacks below
            // fire at most once.
            if (status == KLSocketStatus.Closed) { return }
            status = KLSocketStatus.Closed
            closePending = false
            channel = null
            readBuffer = ByteArray(0)
            readPending = false
        }
        leaveSessionEvents()
        delegate?.didDisconnect(this)
        factoryDelegate?.get()?.sshAdapterSocketDidDisconnect(this)
    }

    private fun leaveSessionEvents() {
        (sshSession.delegate as? KLSSHSessionEventFanOut)?.remove(this)
    }

    companion object {
        const val READ_BLOCK_BYTES = 128 * 1024
        const val READ_HIGH_WATERMARK_BYTES = 256 * 1024
        const val READ_LOW_WATERMARK_BYTES = READ_BLOCK_BYTES
    }
}
