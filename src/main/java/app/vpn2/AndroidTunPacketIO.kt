/*
 * Adapts a tun ParcelFileDescriptor to KLTUNPacketIO. start launches one daemon thread that runs a
 * DispatchTask with the packet callback, writePacket pushes whole packets into the descriptor
 * through a TunFdChannel, and stop tears everything down. Two flags are shared across threads:
 * running gates writes and can be cleared by any failure, while closed makes teardown happen once
 * and makes any later start fail its check. Writes and the final close take the same packetPipe
 * lock, so the descriptor is never closed in the middle of a write.
 */
package app.vpn2

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import app.crypto.mac.ActionRunner
import app.ui.DispatchTask
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO
import java.io.FileDescriptor
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import tunfd.TunFdChannel

class AndroidTunPacketIO(
    parcelFileDescriptor: ParcelFileDescriptor,
    val ifIndex: Int
) : KLTUNPacketIO {
    /**
     * Holds the descriptor's close, which stop runs last, under the packetPipe lock.
     */
    val closeAction: () -> Unit = parcelFileDescriptor::close
    val tunStream = ActionRunner(1, parcelFileDescriptor)
    val packetPipe = TunFdChannel(parcelFileDescriptor)
    val running = AtomicBoolean(false)
    val closed = AtomicBoolean(false)
    val packetsRead = AtomicLong(0)
    val bytesRead = AtomicLong(0)
    val packetsWritten = AtomicLong(0)
    val bytesWritten = AtomicLong(0)
    val lastError = AtomicReference<String?>(null)
    var packetThread: Thread? = null

    override fun start(onPacket: (ByteArray) -> Unit) {
        check(!closed.get()) { "TUN packet IO has been closed" }
        // A start while already running returns here, so at most one packet thread exists per run.
        if (!running.compareAndSet(false, true)) {
            return
        }
        // A run ended by reportError can be started again, so the previous run's failure is
        // cleared.
        lastError.set(null)
        packetThread = Thread(
            DispatchTask(this, 17, onPacket),
            "Chute.TUNManager.PacketIO"
        ).apply {
            // Being a daemon, the packet thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    override fun writePacket(packet: ByteArray, protocol: Int) {
        if (!running.get() || packet.isEmpty()) {
            return
        }
        // Serialising writers keeps the bytes of two packets from interleaving and makes stop's
        // close wait for a write in progress.
        synchronized(packetPipe) {
            try {
                var written = 0
                // Partial writes are resumed from the offset: for a 1500-byte packet, a write of
                // 1000 then one of 500 brings written to 1500. The loop also exits as soon as
                // running is cleared.
                while (written < packet.size && running.get()) {
                    val readiness = try {
                        packetPipe.write(
                            written,
                            packet.size - written,
                            packet
                        )
                    } catch (_: QuietIOException) {
                        // The descriptor is not writable yet; wait until it is and retry.
                        packetPipe.awaitEvents(OsConstants.POLLOUT.toShort())
                        continue
                    }
                    // A zero or negative count would spin forever, so it is turned into a failure
                    // that stops the IO.
                    if (readiness <= 0) {
                        throw IOException("TUN write made no progress")
                    }
                    written += readiness
                }
                // A write cut short by stop leaves written below the size and is not counted.
                if (written == packet.size) {
                    packetsWritten.incrementAndGet()
                    bytesWritten.addAndGet(packet.size.toLong())
                }
            } catch (error: Exception) {
                reportError("write", error)
            }
        }
    }

    /**
     * Only failures seen while running are recorded and logged, so errors caused by stop's own
     * teardown stay quiet; the IO is stopped in every case.
     */
    fun reportError(operation: String, error: Exception) {
        if (running.get()) {
            val message = error.message ?: error.javaClass.simpleName
            lastError.set(message)
            // A logging failure cannot prevent markStopped below.
            runCatching {
                Log.w("AndroidTunPacketIO", "TUN $operation failed: ${error.message}")
            }
        }
        markStopped()
    }

    fun markStopped() {
        running.set(false)
        // running is cleared before wakeUp, so whatever the wake-up releases already sees the
        // stopped state.
        packetPipe.wakeUp()
    }

    override fun stop() {
        markStopped()
        // markStopped runs on every call, but the teardown below runs only once.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        val thread = packetThread
        // Joining is skipped when stop runs on the packet thread itself, and otherwise waits at
        // most 1000 ms.
        if (thread != Thread.currentThread() && thread != null) {
            try {
                thread.join(1000)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt()
            }
        }
        synchronized(packetPipe) {
            // The channel's wake-pipe descriptors are closed at most once, guarded by its
            // wakeClosed flag. Failures are swallowed so the tun descriptor below is still closed.
            runCatching {
                packetPipe.wakeUp()
                (packetPipe.wakeClosed as AtomicBoolean).let { wakeClosed ->
                    if (wakeClosed.compareAndSet(false, true)) {
                        @Suppress("UNCHECKED_CAST")
                        for (fileDescriptor in packetPipe.wakePipe as Array<FileDescriptor>) {
                            runCatching { Os.close(fileDescriptor) }
                        }
                    }
                }
            }
            runCatching(closeAction)
        }
        packetThread = null
    }
}
