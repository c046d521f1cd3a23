/*
 * Turns native lwIP TCP data callbacks into work on the backend queue. There, the live entry for
 * the connection and generation gets its activity time updated and receives the bytes. If delivery
 * fails, that entry is closed with an error.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Utils.LwipTCPDataCallback
import com.sun.jna.Pointer

class DataCallbackAdapter(
    private val backend: KLLwIPTUNBackend,
) : LwipTCPDataCallback {
    override fun invoke(connId: Int, generation: Int, data: Pointer, size: Int) {
        if (backend.stopped.get()) return
        // Copies the payload into a heap array now, so the queued task never reads the native
        // pointer later.
        val bytes = data.getByteArray(0, size.toUInt().toInt())
        backend.dispatchOnBackendQueue { handleDataCallback(backend, connId, generation, bytes) }
    }

    private fun handleDataCallback(
        backend: KLLwIPTUNBackend,
        connId: Int,
        generation: Int,
        bytes: ByteArray,
    ) {
        // These checks run on the queue: callbacks for a backend not yet started, an unknown entry
        // or an entry already closing are dropped silently.
        if (!backend.started) return
        val entry = backend.entryFor(connId, generation) ?: return
        if (entry.closeRequested) return
        entry.lastActivityNanos = System.nanoTime()
        if (!backend.deliverData(entry, bytes)) {
            val error = IllegalStateException("lwIP TCP data delivery failed")
            backend.closeEntryAfterDeliveryFailure(entry, error)
        }
    }
}
