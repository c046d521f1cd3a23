/*
 * Receives native lwIP TCP close callbacks and drops them once the backend's stopped flag is set.
 * Otherwise it queues a task that passes the connection id, generation and close reason to
 * handleClose on the backend queue.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Utils.LwipTCPCloseCallback

class TCPCloseCallbackAdapter(
    private val backend: KLLwIPTUNBackend,
) : LwipTCPCloseCallback {
    override fun invoke(connId: Int, generation: Int, reason: Int) {
        if (backend.stopped.get()) return
        backend.dispatchOnBackendQueue { handleCloseCallback(backend, connId, generation, reason) }
    }

    private fun handleCloseCallback(
        backend: KLLwIPTUNBackend,
        connId: Int,
        generation: Int,
        reason: Int,
    ) {
        backend.handleClose(connId, generation, reason)
    }
}
