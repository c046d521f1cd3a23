package pipes

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/** A write to the TUN descriptor would block; the writer waits for POLLOUT and tries again. */
class WriteBlockedException : IOException("TUN descriptor is not writable yet")

/**
 * The TUN descriptor together with a pipe whose read end wakes a thread waiting in [poll] on it,
 * so a stop never waits for the next packet.
 */
class WakePipe(private val tunFd: ParcelFileDescriptor) {
    /** Read end, then write end; both non-blocking. */
    val wakePipe: Array<FileDescriptor> = Os.pipe2(OsConstants.O_NONBLOCK or OsConstants.O_CLOEXEC)

    /** Set once the pipe's two descriptors are closed. */
    val closed = AtomicBoolean(false)

    /** Waits until the TUN descriptor has [events] ready or [wake] is called. */
    fun poll(events: Short) {
        val tun = StructPollfd().apply {
            fd = tunFd.fileDescriptor
            this.events = events
        }
        val wake = StructPollfd().apply {
            fd = wakePipe[0]
            this.events = OsConstants.POLLIN.toShort()
        }
        Os.poll(arrayOf(tun, wake), -1)
        // A wake-up is consumed, so the next poll waits again.
        if (wake.revents.toInt() != 0) {
            val buffer = ByteArray(16)
            runCatching { while (Os.read(wakePipe[0], buffer, 0, buffer.size) > 0) Unit }
        }
    }

    fun wake() {
        if (closed.get()) return
        runCatching { Os.write(wakePipe[1], byteArrayOf(1), 0, 1) }
    }

    /** Writes [count] bytes of [packet] from [offset]; throws [WriteBlockedException] when the descriptor is full. */
    fun write(offset: Int, count: Int, packet: ByteArray): Int =
        try {
            Os.write(tunFd.fileDescriptor, packet, offset, count)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.EAGAIN) throw WriteBlockedException()
            throw error
        }
}
