package com.CalreZa.KLNEKit.RawSocket.SSH

import java.io.InputStream
import net.schmizz.sshj.connection.channel.direct.DirectConnection
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `KLSSHChannel` 的 sshj 实现。
 *
 * 包装一条直接型通道的 `input` / `output` 流。读取是一个阻塞循环，
 * 运行在后台守护线程上；关闭时通过 `onClose` 通知持有方。
 */
public class KLSSHJChannel(
    private val input: InputStream,
    private val output: OutputStream,
    private val closeDirect: () -> Unit,
    override var delegate: KLSSHChannelDelegate?,
    private val onActivity: () -> Unit,
    private val onClose: (KLSSHJChannel) -> Unit
) : KLSSHChannel {

    /**
     * 辅助构造：取直接型通道的输入 / 输出流，并用其 `close()` 作为拆卸钩子。
     */
    public constructor(
        direct: DirectConnection,
        delegate: KLSSHChannelDelegate?, onActivity: () -> Unit,
        onClose: (KLSSHJChannel) -> Unit
    ) : this(
        input = direct.inputStream,
        output = direct.outputStream,
        closeDirect = { direct.close() },
        delegate = delegate, onActivity = onActivity, onClose = onClose
    )

    // True only between the client's open() and our close(). A channel that hasn't
    // been opened yet (or is already closed) makes write() a harmless no-op.
    private val open = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    // Set by pauseReading(); the reader thread waits on readGate until
    // resumeReading() is called or the channel closes.
    private var readPaused = false
    private val readGate = Object()

    /** Blocks the read thread until reading isn't paused or the channel closed. */
    private fun awaitReadTurn(): Boolean {
        synchronized(readGate) {
            while (readPaused && !closed.get()) {
                (readGate as java.lang.Object).wait()
            }
            // Returns false once closed, so readLoop stops without issuing another read.
            return !closed.get()
        }
    }

    private fun closeWithError(error: Exception?) {
        // The compare-and-set makes closing idempotent. Only the first caller (close(), a write
        // failure or the reader thread) tears down and notifies, so the delegate hears
        // sshChannelDidClose once.
        if (!closed.compareAndSet(false, true)) return
        open.set(false)
        // Wakes a reader parked in awaitReadTurn so it sees closed and exits instead of waiting
        // forever.
        synchronized(readGate) { (readGate as java.lang.Object).notifyAll() }
        // Failures while closing the underlying channel are ignored.
        try { closeDirect.invoke() } catch (e: Exception) { }
        // The holder is told first, so it has dropped the channel before the delegate's close
        // callback runs.
        onClose.invoke(this)
        delegate?.sshChannelDidClose(this, error)
    }

    /**
     * Blocking read loop run on the reader thread started by [open]. Every
     * successful read is forwarded to the delegate; EOF closes the channel
     * without an error, a read failure closes it with the mapped SSH error.
     */
    private fun readLoop() {
        val buffer = ByteArray(8192)
        try {
            while (open.get() && !closed.get()) {
                if (!awaitReadTurn()) break
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) break // EOF
                if (bytesRead > 0) {
                    onActivity()
                    // The buffer is reused by the next read, so the delegate gets its own copy of
                    // exactly bytesRead bytes.
                    delegate?.sshChannelDidRead(this, buffer.copyOf(bytesRead))
                }
            }
            // Reached on EOF or when the loop sees the channel closed; in the latter case this
            // call does nothing.
            closeWithError(null)
        } catch (e: Exception) {
            closeWithError(KLSSHJSession.sshErrorFor(e))
        }
    }

    public override fun close() {
        closeWithError(null)
    }

    override val isClosed: Boolean
        get() = closed.get()

    override val isOpen: Boolean
        get() = open.get()

    public override fun open() {
        // closed never resets, so a closed channel cannot be reopened or start a second reader.
        if (closed.get()) return
        open.set(true)
        onActivity()
        delegate?.sshChannelDidOpen(this)
        // The input stream only offers blocking reads, so the read loop runs on a
        // dedicated daemon thread that closeWithError ends by setting closed and
        // closing the direct channel.
        Thread {
            readLoop()
        }.apply {
            name = "KL.SSHJ.Channel.Reader"
            isDaemon = true
        }.start()
    }

    public override fun pauseReading() {
        // Takes effect before the next read; a read already blocked still delivers its data.
        synchronized(readGate) { readPaused = true }
    }

    public override fun resumeReading() {
        synchronized(readGate) {
            if (readPaused) {
                readPaused = false
                (readGate as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Writes and flushes [data]; [tag] is echoed back in `sshChannelDidWrite`.
     * A write failure closes the channel with the mapped SSH error.
     */
    override fun write(data: ByteArray, tag: Int?) {
        // Writes before open() or after close are dropped without any delegate callback.
        if (!open.get() || closed.get()) return
        try {
            output.write(data)
            output.flush()
            onActivity()
            delegate?.sshChannelDidWrite(this, tag)
        } catch (e: Exception) {
            closeWithError(KLSSHJSession.sshErrorFor(e))
        }
    }
}
