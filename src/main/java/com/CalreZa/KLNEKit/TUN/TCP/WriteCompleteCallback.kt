/*
 * Handles write-complete notifications. They are ignored once the backend is stopped, and
 * otherwise handleWriteComplete runs on the backend queue rather than on the calling thread.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Utils.LwipTCPWriteCompleteCallback

class WriteCompleteCallback(
  private val backend: KLLwIPTUNBackend,
) : LwipTCPWriteCompleteCallback {
    override fun invoke(connId: Int, generation: Int, byteCount: Int) {
        if (backend.stopped.get()) {
            return
        }
        backend.dispatchOnBackendQueue {
            backend.handleWriteComplete(connId, generation, byteCount)
        }
    }
}
