/*
 * Wraps a TCP socket in a framed byte stream. Outgoing data gets a one-time opening frame and is
 * then cut into length-prefixed chunks of at most 65535 bytes. Incoming bytes are parsed frame by
 * frame, so only payload reaches the delegate. The wrapper installs itself as the inner socket's
 * delegate and re-issues that socket's connect, close, read and write callbacks with itself as the
 * source. writeLock guards writes and the switch to closing, while readLock guards the parser
 * fields, which carry partial frames from one read to the next. Closing sends an end frame and
 * closes the inner socket when that write completes or after one second, whichever comes first.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class KLMuxCoolStreamSocket(
    private val socket: KLTCPBaseSocket
) : KLTCPBaseSocket(), KLTCPSocketDelegate {

    private val writeLock = Any()
    private val readLock = Any()
    /**
     * Set by the first write so the opening frame goes out once; close only sends an end frame
     * when this is true.
     */
    private var opened = false
    /**
     * Read without a lock in the read and write callbacks; once true, writes are dropped and
     * incoming data is ignored.
     */
    @Volatile
    private var closing = false
    /**
     * Unparsed tail bytes from earlier reads, put in front of the next read's bytes.
     */
    private var pending = ByteArray(0)
    /**
     * Payload bytes of the current frame still to come; while above zero the parser consumes
     * payload instead of reading a header.
     */
    private var dataRemaining = 0
    private var dataGoesUp = false
    private var endsAfterData = false

    init {
        // Done at construction so every callback of the inner socket arrives here first and can be
        // deframed.
        socket.delegate = this
    }

    override val host: String
        get() = socket.host

    override val port: Int
        get() = socket.port

    override val sourceAddressIsInsideTunnel: Boolean
        get() = socket.sourceAddressIsInsideTunnel

    override val sourceIPAddress: String?
        get() = socket.sourceIPAddress

    override fun connect(host: String, port: Int, enableTLS: Boolean, sni: String?, allowInsecure: Boolean, alpn: List<String>) {
        socket.connect(host, port, enableTLS, sni, allowInsecure, alpn)
    }

    override val isClosed: Boolean
        get() = socket.isClosed

    /**
     * The requested length is not used; data arrives later through tcpSocketDidRead after
     * deframing.
     */
    override fun read(length: Long?) {
        socket.read()
    }

    override fun read(toData: ByteArray) {
        socket.read()
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(data: ByteArray, tag: Int?) {
        synchronized(writeLock) {
            if (closing) return
            val output = ByteArrayOutputStream(data.size + NEW_FRAME.size + KEEP_HEADER_SIZE)
            if (!opened) {
                opened = true
                output.write(NEW_FRAME)
            }
            var offset = 0
            while (offset < data.size) {
                // For example, 70000 bytes become a 65535-byte chunk and a 4465-byte chunk, each
                // preceded by KEEP_FRAME_METADATA and its length as two big-endian bytes.
                val chunkSize = minOf(MAX_FRAME_DATA, data.size - offset)
                output.write(KEEP_FRAME_METADATA)
                output.write(chunkSize shr 8)
                output.write(chunkSize and 0xff)
                output.write(data, offset, chunkSize)
                offset += chunkSize
            }
            // With empty data nothing is buffered after the first write, so the empty array is
            // passed through; on the first write only the opening frame is sent.
            socket.write(if (output.size() > 0) output.toByteArray() else data, tag)
        }
    }

    override fun close() {
        // The check and the set share writeLock, so only one close proceeds and a concurrent write
        // either finishes first or sees closing and returns.
        val shouldWriteEndFrame = synchronized(writeLock) {
            if (closing) return
            closing = true
            opened && !socket.isClosed
        }
        // If nothing was ever written, or the inner socket is already closed, no end frame is
        // sent.
        if (!shouldWriteEndFrame) {
            socket.close()
            return
        }
        socket.write(END_FRAME, END_WRITE_TAG)
        // Give the end frame a moment to go out before closing the underlying socket.
        closeScheduler.schedule(Runnable {
            socket.close()
        }, 1, TimeUnit.SECONDS)
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        delegate?.tcpSocketDidConnect(this)
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        delegate?.tcpSocketDidClose(this, error)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (closing) return
        val output = ByteArrayOutputStream(data.size)
        val ends = synchronized(readLock) {
            takeFrames(data, output)
        }
        if (output.size() > 0) {
            delegate?.tcpSocketDidRead(this, output.toByteArray())
        }
        // The peer ended the stream, so later writes are blocked under writeLock before the inner
        // socket is closed.
        if (ends) {
            synchronized(writeLock) {
                closing = true
            }
            socket.close()
            return
        }
        // When the bytes held only headers, keep-alive payload or a partial frame, nothing went up
        // and no upper read will follow, so another read is requested here.
        if (output.size() == 0) {
            socket.read()
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        // While closing, completions are not reported; the end-frame completion closes the inner
        // socket early instead of waiting the scheduled second.
        if (!closing) {
            delegate?.tcpSocketDidWrite(this, length, tag)
        } else if (tag == END_WRITE_TAG) {
            socket.close()
        }
    }

    /**
     * Parses incoming frames, writing payload bytes meant for the upper layer into [output].
     * Incomplete trailing bytes are kept in [pending]. Returns true when the stream has ended.
     */
    private fun takeFrames(newData: ByteArray, output: ByteArrayOutputStream): Boolean {
        val data = if (pending.isNotEmpty()) {
            pending + newData
        } else {
            newData
        }
        var offset = 0
        try {
            while (offset < data.size) {
                if (dataRemaining <= 0) {
                    // Fewer than two bytes cannot hold the length field; they stay in pending.
                    if (data.size - offset < 2) break
                    val metadataLength = uint16(data, offset)
                    // A metadata length outside 4..512 is treated as end of stream, and buffered
                    // bytes are dropped.
                    if (metadataLength < MIN_METADATA_LENGTH || metadataLength > MAX_METADATA_LENGTH) {
                        pending = ByteArray(0)
                        return true
                    }
                    // Status and option bytes follow the length and the 2-byte session id.
                    val status = (data.getOrNull(offset + 4) ?: break).toInt() and 0xff
                    if (status < STATUS_NEW || status > STATUS_KEEP_ALIVE) {
                        pending = ByteArray(0)
                        return true
                    }
                    val option = data.getOrNull(offset + 5) ?: break
                    val hasData = (option.toInt() and OPTION_DATA) != 0
                    val metadataEnd = offset + 2 + metadataLength
                    // Example: metadata length 4 with the data option set, so the length field
                    // follows at offset+6 and payload starts at offset+8. Fewer bytes cause a
                    // break without moving offset, so the whole header stays in pending.
                    if (data.size < metadataEnd + if (hasData) 2 else 0) break
                    offset = metadataEnd
                    val dataLength = if (hasData) {
                        val length = uint16(data, offset)
                        offset += 2
                        length
                    } else {
                        0
                    }
                    if (dataLength == 0) {
                        if (status == STATUS_END) {
                            pending = ByteArray(0)
                            return true
                        }
                    } else {
                        dataRemaining = dataLength
                        // Keep-alive payload is consumed but not forwarded, and an end frame with
                        // payload ends the stream once its payload is done.
                        dataGoesUp = status != STATUS_KEEP_ALIVE
                        endsAfterData = status == STATUS_END
                    }
                } else {
                    // Payload can span several reads; only the bytes present now are taken.
                    val availableData = minOf(dataRemaining, data.size - offset)
                    if (dataGoesUp) {
                        output.write(data, offset, availableData)
                    }
                    offset += availableData
                    dataRemaining -= availableData
                    if (dataRemaining == 0 && endsAfterData) {
                        pending = ByteArray(0)
                        return true
                    }
                }
            }
        } catch (e: Throwable) {
            // On an exception the unconsumed bytes are kept before rethrowing.
            pending = if (offset < data.size) {
                data.copyOfRange(offset, data.size)
            } else {
                ByteArray(0)
            }
            throw e
        }
        pending = if (offset < data.size) {
            data.copyOfRange(offset, data.size)
        } else {
            ByteArray(0)
        }
        return false
    }

    private fun uint16(data: ByteArray, offset: Int): Int {
        // Big-endian: bytes 0x01, 0x02 give 258.
        return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
    }

    private companion object {
        /**
         * Compared in tcpSocketDidWrite to recognise completion of the end-frame write.
         */
        const val END_WRITE_TAG = Int.MIN_VALUE
        const val MAX_FRAME_DATA = 0xffff
        const val KEEP_HEADER_SIZE = 8
        const val MIN_METADATA_LENGTH = 4
        const val MAX_METADATA_LENGTH = 512
        const val STATUS_NEW = 1
        const val STATUS_END = 3
        const val STATUS_KEEP_ALIVE = 4
        const val OPTION_DATA = 1
        /**
         * A daemon thread, so pending delayed closes do not keep the process alive.
         */
        val closeScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KLMuxCoolStreamSocket-close").apply { isDaemon = true }
        }
        val NEW_FRAME = byteArrayOf(
            0, 12, 0, 0, 1, 0, 1, 0, 0, 1, 127, 0, 0, 1
        )
        val KEEP_FRAME_METADATA = byteArrayOf(0, 4, 0, 0, 2, 1)
        val END_FRAME = byteArrayOf(0, 4, 0, 0, 3, 0)
    }
}
