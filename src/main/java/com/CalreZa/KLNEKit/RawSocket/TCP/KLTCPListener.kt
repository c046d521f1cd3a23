/*
 * Runs a non-blocking TCP server socket on an IO coroutine and passes each accepted connection,
 * wrapped in a KLTCPSocket, to the delegate. accept() publishes and binds one channel, then loops:
 * it polls accept, waits on KLTCPSelector when nothing is pending, and retries transient IO errors
 * after a pause. Its Deferred completes once the bind succeeds and fails if the loop ends before
 * that. close() cancels the shared job and takes the published channel under stateLock, the same
 * lock the loop holds while publishing. The channel reference also backs localHost, localPort and
 * isClosed.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.ClosedChannelException
import java.nio.channels.SelectionKey
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/**
 * TCP Listener implementation for the KLNEKit.
 */
class KLTCPListener(
    var delegate: KLTCPListenerDelegate?,
    private val preserveAcceptedSocketWriteOnReadEOF: Boolean = false,
) : CoroutineScope {

    /**
     * BACKLOG is the pending-connection queue size given to bind, and the backoff is the pause in
     * milliseconds before retrying a failed accept.
     */
    companion object {
        private const val BACKLOG: Int = 512
        private const val ACCEPT_FAILURE_BACKOFF_MILLIS: Long = 200
        private const val ACCEPT_FAILURE_LOG_INTERVAL_SECONDS: Double = 10.0
    }

    /**
     * When set, this replaces ServerSocketChannel.accept, and a null result is handled the same as
     * no pending connection.
     */
    internal var acceptForTesting: ((ServerSocketChannel) -> SocketChannel?)? = null

    /**
     * Once close() cancels this job, accept() rejects every later call, so a closed listener
     * cannot be started again.
     */
    private val job: Job = Job()

    override val coroutineContext: CoroutineContext = Dispatchers.IO + job

    /**
     * Holds null before the bind and after the loop ends or close() runs.
     */
    private val channel: AtomicReference<ServerSocketChannel?> = AtomicReference(null)
    /**
     * Allows only one accept loop at a time and is reset in the loop's finally block.
     */
    private val accepting: AtomicBoolean = AtomicBoolean(false)
    private val stateLock = Any()

    /**
     * Start listening for incoming TCP connections.
     *
     * @param host The host to listen on.
     * @param port The port to listen on.
     * @return A Deferred that will be completed when the listener is started.
     */
    fun accept(host: String = "0.0.0.0", port: Int = 0): Deferred<Unit> {
        val deferred: CompletableDeferred<Unit> = CompletableDeferred()
        if (!job.isActive || !accepting.compareAndSet(false, true)) {
            deferred.completeExceptionally(IllegalStateException("TCP listener is closed or already accepting"))
            return deferred
        }

        launch {
            var serverChannel: ServerSocketChannel? = null
            try {
                serverChannel = ServerSocketChannel.open()
                serverChannel.configureBlocking(false)
                // close() takes the same lock. If close() already ran, this throws and the bind is
                // skipped; otherwise close() will find and close this channel.
                synchronized(stateLock) {
                    if (!job.isActive) throw IllegalStateException("TCP listener stopped before binding")
                    this@KLTCPListener.channel.set(serverChannel)
                }
                // With port 0 the system picks a free port, which localPort then reports.
                serverChannel.bind(InetSocketAddress(InetAddress.getByName(host), port), BACKLOG)
                // If close() happened during the bind, the deferred is left pending here, and the
                // finally block fails it.
                if (job.isActive) {
                    deferred.complete(Unit)
                    val level = KLLogLevel.Developer
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "Server started on ${this@KLTCPListener.localHost}:${this@KLTCPListener.localPort}" },
                            level,
                        )
                    }
                }

                while (job.isActive && serverChannel.isOpen) {
                    val socketChannel: SocketChannel? = try {
                        (acceptForTesting ?: ServerSocketChannel::accept)(serverChannel)
                    } catch (error: IOException) {
                        // A closed channel or a stopped listener ends the loop through the outer
                        // catch; any other IOException is logged and retried.
                        if (error is ClosedChannelException || !job.isActive || !serverChannel.isOpen) {
                            throw error
                        }
                        // The key includes the port, so warning throttling is kept separate for
                        // each listener.
                        if (KLLogManager.shouldLogWarningForKey(
                                "tcp-listener-accept-${this@KLTCPListener.localPort ?: port}",
                                ACCEPT_FAILURE_LOG_INTERVAL_SECONDS,
                            )
                        ) {
                            val level = KLLogLevel.Warning
                            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller(
                                    { "TCP listener ${localHost}:$localPort accept failed, retrying: ${KLLogManager.errorSummary(error, 160)}" },
                                    level,
                                )
                            }
                        }
                        delay(ACCEPT_FAILURE_BACKOFF_MILLIS)
                        continue
                    }
                    // A non-blocking accept returns null when no connection is queued, so the loop
                    // waits for OP_ACCEPT readiness instead of spinning.
                    if (socketChannel == null) {
                        KLTCPSelector.await(serverChannel, SelectionKey.OP_ACCEPT)
                        continue
                    }
                    // A connection accepted after close() is closed rather than handed out.
                    if (!job.isActive) {
                        socketChannel.close()
                        continue
                    }

                    socketChannel.configureBlocking(false)
                    val socket: Socket = socketChannel.socket()
                    val tcpSocket: KLTCPSocket = KLTCPSocket(socket, preserveAcceptedSocketWriteOnReadEOF)
                    try {
                        // Without a delegate, the connection is closed so the socket is not left
                        // open.
                        delegate.let {
                            if (it != null) {
                                it.tcpListenerDidAcceptNewSocket(this@KLTCPListener, tcpSocket)
                            } else {
                                tcpSocket.close()
                            }
                        }
                    } catch (e: Exception) {
                        // A throwing delegate closes the new socket, and rethrowing it ends the
                        // accept loop.
                        tcpSocket.close()
                        throw e
                    }
                }
            } catch (e: Exception) {
                if (!deferred.isCompleted) {
                    deferred.completeExceptionally(e)
                }
                // tcpListenerDidClose is reported only while the job is active, so a manual
                // close() does not trigger it.
                if (job.isActive) delegate?.tcpListenerDidClose(this@KLTCPListener, e)
            } finally {
                if (!deferred.isCompleted) {
                    deferred.completeExceptionally(IllegalStateException("TCP listener stopped before binding"))
                }
                // compareAndSet clears the reference only if close() has not already taken this
                // channel.
                serverChannel?.let { currentChannel ->
                    channel.compareAndSet(currentChannel, null)
                    KLTCPSelector.close(currentChannel)
                }
                accepting.set(false)
            }
        }.invokeOnCompletion { cause ->
            if (!deferred.isCompleted) {
                deferred.completeExceptionally(cause ?: IllegalStateException("TCP listener stopped"))
            }
        }

        return deferred
    }

    /**
     * Close the TCP listener.
     */
    fun close() {
        val localCancelledException = CancellationException("Manual close")
        cancel(localCancelledException)
        synchronized(stateLock) {
            // getAndSet hands the channel to exactly one of close() and the loop's finally block.
            channel.getAndSet(null)?.let { socket ->
                KLTCPSelector.close(socket, true)
            }
        }
    }

    val localHost: String?
        get() = channel.get()?.socket()?.inetAddress?.hostAddress

    /**
     * An unbound socket reports -1, which becomes null here.
     */
    val localPort: Int?
        get() = channel.get()?.socket()?.localPort?.takeIf { it >= 0 }

    /**
     * True whenever no channel is published or the published one is closed, including before
     * accept() finishes binding.
     */
    val isClosed: Boolean
        get() = channel.get()?.isOpen != true
}
