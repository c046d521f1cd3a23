/*
 * Wraps one Ktor UDP socket so callers can bind, send and receive datagrams and learn once when
 * the socket ends. bindToPort creates the selector and socket, then starts three coroutines: a
 * reader that hands each datagram to the delegate, a watcher that waits for the socket to close,
 * and a sender that drains the request channel. These coroutines share the socket field, and any
 * of them can end the socket through closeWithNotification. A flag that bindToPort resets makes
 * sure the delegate's close callback runs at most once for each bind.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLUtils
import datagram.ReceivedDatagram
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.awaitClosed
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.toJavaAddress
import io.ktor.utils.io.core.ByteReadPacket
import io.ktor.utils.io.core.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

class KLUDPListener : CoroutineScope {
    private val closeNotified = AtomicBoolean(false)

    data class UDPSendRequest(
        val host: String,
        val port: Int,
        val data: ByteArray,
    )

    @Volatile
    private var boundHost: String? = null

    @Volatile
    private var boundPort: Int? = null

    private var socket: BoundDatagramSocket? = null
    private var selectorManager: SelectorManager? = null
    private var readJob: Job? = null
    private var closeWatchJob: Job? = null
    /**
     * Bounded to 256 requests; sendDataTo uses trySend, so requests beyond that limit are dropped
     * rather than suspending the caller.
     */
    private val sendRequests = Channel<UDPSendRequest>(MAX_BUFFERED_DATAGRAMS)
    private var sendJob: Job? = null
    var delegate : KLUDPListenerDelegate? = null
    /**
     * SupervisorJob keeps one failed child (reader, watcher or sender) from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    val localPort: Int?
        get() = boundPort
    val localHost: String?
        get() = boundHost

    private fun cleanupResources() {
        readJob?.cancel(null)
        closeWatchJob?.cancel(null)
        // The field is cleared before the socket is closed, so a late close or error from that
        // socket fails the identity check in closeWithNotification and is ignored.
        val currentSocket = socket
        socket = null
        boundPort = null
        boundHost = null
        currentSocket?.close()
        selectorManager?.close()
        selectorManager = null
    }

    /**
     * A null target forces cleanup; otherwise only the currently bound socket may tear things
     * down, so events from an older socket after a rebind are dropped.
     */
    private fun closeWithNotification(target: BoundDatagramSocket?, error: Error?) {
        if (target != null && target != socket) return
        cleanupResources()
        notifyClose(error)
    }

    private fun initCloseWatch(currentSocket: BoundDatagramSocket) {
        closeWatchJob?.cancel(null)
        // awaitClosed returns when the socket closes for any reason, which turns an external close
        // into one cleanup and a delegate notification.
        closeWatchJob = launch {
            try {
                currentSocket.awaitClosed()
                closeWithNotification(currentSocket, null)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                closeWithNotification(currentSocket, Error(error))
            }
        }
    }

    private fun initRead(currentSocket: BoundDatagramSocket) {
        readJob?.cancel(null)
        readJob = launch {
            try {
                currentSocket.incoming.consumeEach { datagram ->
                    val datagramArray = datagram.packet.readBytes()
                    // The hex dump is built only when the file log level allows Developing and
                    // logging is not switched off, so no work is done otherwise.
                    if (KLLogLevel.Developing.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "UDP rev: ${KLUtils.bytesToHex(datagramArray)}" },
                            KLLogLevel.Developing
                        )
                    }
                    // An exception from the delegate loses only that datagram; the loop keeps
                    // reading, whereas a failure of the incoming channel itself closes the
                    // listener.
                    try {
                        this@KLUDPListener.delegate?.udpListenerDidReceiveData(this@KLUDPListener, datagramArray, ReceivedDatagram(datagram.address.toJavaAddress()))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (error: Exception) {
                        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                { "UDP listener delegate threw, datagram dropped: $error" },
                                KLLogLevel.Warning
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                closeWithNotification(currentSocket, Error(error))
            }
        }
    }

    private fun initSend() {
        // The sender survives cleanupResources, so a rebind reuses the running loop and its queued
        // requests.
        if (sendJob?.isActive == true) return
        // Drains queued requests and writes each one as a datagram on the current socket
        sendJob = launch {
            for (request in sendRequests) {
                if (KLLogLevel.Developing.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "UDP send: ${KLUtils.bytesToHex(request.data)}" },
                        KLLogLevel.Developing
                    )
                }
                // Requests taken while no socket is bound are discarded rather than held for a
                // later bind.
                val currentSocket = socket ?: continue
                try {
                    currentSocket.send(
                        Datagram(ByteReadPacket(request.data), InetSocketAddress(request.host, request.port))
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    // A failed send is treated as fatal and closes the listener, but only if this
                    // socket is still the bound one.
                    closeWithNotification(currentSocket, Error(error))
                }
            }
        }
    }

    private fun notifyClose(error: Error?) {
        // compareAndSet lets only the first caller through, even when reader, watcher and sender
        // fail at the same time.
        if (closeNotified.compareAndSet(false, true)) {
            this.delegate?.udpListenerDidClose(this, error)
        }
    }

    fun bindToPort(port: Int = 0, host: String = "0.0.0.0") {
        val currentSocket = socket
        // A live socket makes this call a no-op; a closed or absent one is replaced.
        if (currentSocket != null && !currentSocket.isClosed) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Socket is already bound" }, KLLogLevel.Warning)
            }
            return
        }
        cleanupResources()
        // Reset only after cleanup, so the close callback for the previous socket cannot fire
        // under the new bind.
        closeNotified.set(false)
        val manager = SelectorManager(Dispatchers.IO)
        selectorManager = manager
        try {
            val bound = aSocket(manager)
                .udp()
                .bind(InetSocketAddress(host, port))
            socket = bound
            // If the local address cannot be read, localPort and localHost are left null rather
            // than failing the bind.
            boundPort = runCatching {
                (bound.localAddress as? InetSocketAddress)?.port
            }.getOrNull()
            boundHost = runCatching {
                (bound.localAddress.toJavaAddress() as? java.net.InetSocketAddress)
                    ?.address
                    ?.hostAddress
            }.getOrNull()
            // The reader and watcher are started only after the socket field is set, because
            // closeWithNotification compares against that field.
            initRead(bound)
            initCloseWatch(bound)
            initSend()
        } catch (error: Exception) {
            // A failed bind reports the error through the same once-only close callback.
            cleanupResources()
            notifyClose(Error(error))
        }
    }

    fun close() {
        cleanupResources()
        notifyClose(null)
    }

    /**
     * Reports true when nothing is bound.
     */
    val isClosed: Boolean get() = socket?.isClosed ?: true

    fun sendDataTo(host: String, port: Int, data: ByteArray) {
        // Sends are dropped silently while unbound or closed; the caller gets no indication.
        val currentSocket = socket ?: return
        if (currentSocket.isClosed) return
        sendRequests.trySend(UDPSendRequest(host = host, port = port, data = data))
    }

    companion object {
        private const val MAX_BUFFERED_DATAGRAMS = 256
    }
}
