/*
 * Connects a TUN descriptor to a packet callback in both directions. start launches one reader
 * thread that waits on the wake pipe for input and hands each packet to the callback. writePacket
 * pushes each packet through the wake pipe under its lock. stop deactivates, waits for the reader,
 * then closes the pipe's descriptors and the TUN descriptor under the same lock. The running flag
 * gates reads and writes alike, and any failure records lastError and deactivates. Once stop has
 * run, start fails its check, so an instance cannot be restarted.
 */
package app.callbacks2

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import pipes.WakePipe
import pipes.WriteBlockedException

/**
 * Moves whole IP packets between the VPN descriptor and the packet callback. Reads run on a daemon
 * thread; writes wait for the descriptor to become writable when it would block.
 */
class AndroidTunPacketIO(
    private val tunFd: ParcelFileDescriptor,
    private val mtu: Int,
) : KLTUNPacketIO {
    /**
     * Cleared by deactivate. The read loop and the write loop both test it, so clearing it ends
     * both loops.
     */
    val running = AtomicBoolean(false)
    /**
     * Set once by stop. From then on start throws, and a repeated stop returns early.
     */
    private val closed = AtomicBoolean(false)
    val packetsRead = AtomicLong(0)
    val bytesRead = AtomicLong(0)
    val packetsWritten = AtomicLong(0)
    val bytesWritten = AtomicLong(0)
    /**
     * Written only by reportFailure, and only while running is still set, so errors raised during
     * shutdown are not recorded.
     */
    val lastError = AtomicReference<String?>(null)

    /** The raw TUN descriptor, which the lwIP backend may write to directly. */
    val nativeFd: Int get() = tunFd.fd
    private var packetThread: Thread? = null
    // Descriptor I/O together with the pipe that wakes a waiting poll.
    private val wakePipe = WakePipe(tunFd)

    override fun start(onPacket: (ByteArray) -> Unit) {
        check(!closed.get()) { "TUN packet IO has been closed" }
        // A second start while already running is a no-op and keeps the existing thread and
        // callback.
        if (!running.compareAndSet(false, true)) return
        lastError.set(null)
        packetThread = Thread(
            {
                // Each read returns at most mtu bytes into this single buffer.
                val buffer = ByteArray(mtu)
                while (running.get()) {
                    val length = try {
                        // Blocks until input arrives or deactivate wakes the pipe; the subsequent
                        // read or error then ends the loop.
                        wakePipe.poll(OsConstants.POLLIN.toShort())
                        Os.read(tunFd.fileDescriptor, buffer, 0, buffer.size)
                    } catch (error: Exception) {
                        reportFailure("read", error)
                        break
                    }
                    // A zero or negative length ends the thread quietly, without setting lastError
                    // or clearing running.
                    if (length <= 0) break
                    // The callback gets its own copy; the buffer is reused by the next read.
                    onPacket(buffer.copyOf(length))
                    packetsRead.incrementAndGet()
                    bytesRead.addAndGet(length.toLong())
                }
            },
            "Chute.TUNManager.PacketIO",
        ).apply {
            isDaemon = true
            start()
        }
    }

    override fun writePacket(packet: ByteArray, length: Int) {
        // Empty packets, and writes made while not running, are dropped without counting or error.
        if (!running.get() || packet.isEmpty()) return
        // This lock serialises concurrent writers and keeps stop from closing the descriptors
        // while a write is in progress.
        synchronized(wakePipe) {
            try {
                var offset = 0
                while (offset < packet.size && running.get()) {
                    // When the descriptor would block, wait until it is writable and retry.
                    val written = try {
                        wakePipe.write(offset, packet.size - offset, packet)
                    } catch (_: WriteBlockedException) {
                        wakePipe.poll(OsConstants.POLLOUT.toShort())
                        continue
                    }
                    // Without this check, a write returning zero would spin forever.
                    if (written <= 0) throw IOException("TUN write made no progress")
                    offset += written
                }
                // If running is cleared partway through a packet, the loop exits early and the
                // partial packet is not counted.
                if (offset == packet.size) {
                    packetsWritten.incrementAndGet()
                    bytesWritten.addAndGet(packet.size.toLong())
                }
            } catch (error: Exception) {
                reportFailure("write", error)
            }
        }
    }

    override fun stop() {
        deactivate()
        // Only the first caller closes the descriptor.
        if (!closed.compareAndSet(false, true)) return
        val thread = packetThread
        // Skips the join when stop runs on the reader thread itself, for example from inside the
        // callback; otherwise it would wait out its own timeout.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt()
            }
        }
        synchronized(wakePipe) {
            runCatching {
                wakePipe.wake()
                // The pipe's own closed flag guarantees its descriptors are closed at most once.
                if (wakePipe.closed.compareAndSet(false, true)) {
                    for (descriptor in wakePipe.wakePipe) {
                        runCatching { Os.close(descriptor) }
                    }
                }
            }
            runCatching { tunFd.close() }
        }
        packetThread = null
    }

    /**
     * Clears running, then wakes the pipe so a reader blocked in poll returns and sees the flag.
     */
    fun deactivate() {
        running.set(false)
        wakePipe.wake()
    }

    private fun reportFailure(operation: String, error: Exception) {
        if (running.get()) {
            lastError.set(error.message ?: error.javaClass.simpleName)
            val message = "TUN $operation failed: ${error.message}"
            runCatching { Log.w("AndroidTunPacketIO", message) }
        }
        deactivate()
    }
}
