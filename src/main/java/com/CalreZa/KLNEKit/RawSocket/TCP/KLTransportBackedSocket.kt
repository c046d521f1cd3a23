/*
 * Wraps a callback-driven KLTCPBaseSocket in a blocking java.net.Socket, so stream-based code can
 * run over it. connectTransport makes this object the transport's delegate, starts the connect and
 * blocks on a latch until tcpSocketDidConnect or tcpSocketDidClose releases it. tcpSocketDidRead
 * queues incoming chunks in inbox, and the input stream drains them. The stream asks the transport
 * for more data only while the queue is below its chunk limit. Each output write hands its bytes
 * to the transport and blocks until tcpSocketDidWrite releases a writeSlot permit. A close from
 * either side queues an END marker and releases many permits, which wakes blocked readers and
 * writers.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class KLTransportBackedSocket(private val transport: KLTCPBaseSocket) : Socket(), KLTCPSocketDelegate {
    companion object {
        /** Reads from the transport pause while this many chunks are queued. */
        private const val MAX_QUEUED_CHUNKS = 16
        private const val WRITE_TIMEOUT_SECONDS = 60L
        /**
         * An empty array used as the end-of-stream sentinel and compared by identity;
         * tcpSocketDidRead never queues empty data, so real data can't be mistaken for it.
         */
        private val END = ByteArray(0)
    }

    private val inbox = LinkedBlockingQueue<ByteArray>()
    private val connectedLatch = CountDownLatch(1)
    /**
     * Starts with no permits, so each write blocks until tcpSocketDidWrite or a close releases
     * one.
     */
    private val writeSlot = Semaphore(0)
    /**
     * Guards readRequested together with the queue-size check, so requestRead never starts a
     * second transport read while one is pending.
     */
    private val readLock = Any()

    @Volatile private var timeoutMillis = 0
    @Volatile private var transportConnected = false
    @Volatile private var transportClosed = false
    @Volatile private var closedByOwner = false
    @Volatile private var failure: Exception? = null
    private var remoteHost = ""
    private var remotePort = 0
    @Volatile private var readRequested = false

    /**
     * Must succeed before the streams are used, and a timeout of 0 or less waits without limit. On
     * timeout the socket is closed and SocketTimeoutException is thrown. If tcpSocketDidClose
     * opened the latch instead, transportConnected is still false, and a SocketException carries
     * the failure's message.
     */
    fun connectTransport(host: String, remotePort: Int, timeoutMillis: Int) {
        remoteHost = host
        this.remotePort = remotePort
        transport.delegate = this
        transport.connect(host, remotePort)
        val connected: Boolean
        if (timeoutMillis > 0) {
            connected = connectedLatch.await(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } else {
            connectedLatch.await()
            connected = true
        }
        if (!connected) {
            close()
            throw SocketTimeoutException("Timed out connecting to $host:$remotePort through the upstream policy")
        }
        if (!transportConnected) {
            throw SocketException("Cannot reach $host:$remotePort through the upstream policy${failure?.message?.let { ": $it" } ?: ""}")
        }
        requestRead()
    }

    override fun connect(endpoint: SocketAddress?) = connect(endpoint, 0)

    /**
     * Ignores the endpoint: only connectTransport can connect, so this call just fails when that
     * hasn't succeeded.
     */
    override fun connect(endpoint: SocketAddress?, timeout: Int) {
        if (!transportConnected) {
            throw SocketException("Not connected through the upstream policy")
        }
    }

    override fun isConnected(): Boolean = transportConnected
    override fun isBound(): Boolean = transportConnected
    override fun isClosed(): Boolean = closedByOwner
    /**
     * The input side counts as shut down only once the transport has closed and inbox is empty.
     */
    override fun isInputShutdown(): Boolean = transportClosed && inbox.isEmpty()
    override fun isOutputShutdown(): Boolean = transportClosed || closedByOwner
    override fun getPort(): Int = remotePort
    override fun getInetAddress(): InetAddress? = null
    override fun getRemoteSocketAddress(): SocketAddress =
        InetSocketAddress.createUnresolved(remoteHost, remotePort)

    override fun getInputStream(): InputStream = input
    override fun getOutputStream(): OutputStream = output

    override fun setSoTimeout(timeout: Int) {
        // Negative timeouts are clamped to 0, and readers treat 0 as waiting without limit.
        timeoutMillis = if (timeout < 0) 0 else timeout
    }

    override fun getSoTimeout(): Int = timeoutMillis
    override fun setTcpNoDelay(on: Boolean) = Unit
    override fun setKeepAlive(on: Boolean) = Unit

    override fun close() {
        if (closedByOwner) return
        closedByOwner = true
        transport.delegate = null
        runCatching { transport.close() }
        // Wake blocked readers and writers.
        inbox.offer(END)
        // Releasing Int.MAX_VALUE / 2 permits lets both this and tcpSocketDidClose release without
        // going past the semaphore's int limit.
        writeSlot.release(Int.MAX_VALUE / 2)
    }

    /**
     * Returns early while a read is pending, after either side closes, or when 16 chunks are
     * queued; this is how backpressure reaches the transport. transport.read() is called outside
     * the lock.
     */
    private fun requestRead() {
        synchronized(readLock) {
            if (readRequested || transportClosed || closedByOwner) return
            if (inbox.size >= MAX_QUEUED_CHUNKS) return
            readRequested = true
        }
        transport.read()
    }

    private val input = object : InputStream() {
        private var current: ByteArray? = null
        private var offset = 0

        override fun read(): Int {
            val one = ByteArray(1)
            // Masks to 0..255, so a 0xFF byte isn't read as -1, the end-of-stream value.
            return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            var chunk = current
            if (chunk == null || this.offset >= chunk.size) {
                val timeout = timeoutMillis
                chunk = if (timeout > 0) {
                    inbox.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
                        ?: throw SocketTimeoutException("Read timed out")
                } else {
                    inbox.take()
                }
                // Puts END back, so every later read and any other blocked reader also sees end of
                // stream.
                if (chunk === END) {
                    inbox.offer(END)
                    return -1
                }
                current = chunk
                this.offset = 0
                // Taking a chunk frees room in the queue. For example, with 16 queued no read was
                // pending; after this take 15 remain, so a read is issued.
                requestRead()
            }
            // A single call never spans chunks: a request for 100 bytes with 30 left in the chunk
            // returns 30.
            val count = minOf(length, chunk.size - this.offset)
            System.arraycopy(chunk, this.offset, buffer, offset, count)
            this.offset += count
            return count
        }

        // Counts only the unread bytes of the current chunk, not the queued chunks.
        override fun available(): Int = (current?.size ?: 0) - offset
        override fun close() = this@KLTransportBackedSocket.close()
    }

    private val output = object : OutputStream() {
        override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            if (length == 0) return
            if (closedByOwner || transportClosed) {
                throw SocketException("Socket is closed")
            }
            // The bytes are copied, so the caller can reuse its buffer after handing them to the
            // transport.
            val bytes = buffer.copyOfRange(offset, offset + length)
            transport.write(bytes, null)
            // A permit comes from tcpSocketDidWrite or from the bulk release on close; the check
            // that follows tells the two apart.
            if (!writeSlot.tryAcquire(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IOException("Write through the upstream policy timed out")
            }
            if (closedByOwner || transportClosed) {
                throw SocketException("Socket is closed")
            }
        }

        override fun close() = this@KLTransportBackedSocket.close()
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // The flag is set before the countdown, so connectTransport sees it once the latch opens.
        transportConnected = true
        connectedLatch.countDown()
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
        writeSlot.release()
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // Cleared first so that requestRead can issue the next read; empty data isn't queued but
        // still leads to another read.
        synchronized(readLock) { readRequested = false }
        if (data.isNotEmpty()) inbox.offer(data)
        requestRead()
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) {
        this.failure = failure
        transportClosed = true
        connectedLatch.countDown()  // unblock a waiting connectTransport
        // END is queued behind earlier chunks, so readers get all the data before they see end of
        // stream.
        inbox.offer(END)
        writeSlot.release(Int.MAX_VALUE / 2)
    }
}
