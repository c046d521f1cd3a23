/*
 * Receives native lwIP output callbacks. It drops them once the backend has stopped, and otherwise
 * copies the packet bytes and queues handleOutput on the backend queue with the callback's tag.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Utils.LwipOutputCallback
import com.sun.jna.Pointer

class OutputCallbackAdapter(
    private val backend: KLLwIPTUNBackend,
) : LwipOutputCallback {
    override fun invoke(data: Pointer, length: Int, tag: Int) {
        if (backend.stopped.get()) return
        val bytes = data.getByteArray(0, length.toUInt().toInt())
        backend.dispatchOnBackendQueue { handleOutputCallback(backend, bytes, tag) }
    }

    /**
     * The third parameter receives the native tag and forwards it to handleOutput unchanged.
     */
    private fun handleOutputCallback(backend: KLLwIPTUNBackend, bytes: ByteArray, length: Int) {
        backend.handleOutput(bytes, length)
    }
}
