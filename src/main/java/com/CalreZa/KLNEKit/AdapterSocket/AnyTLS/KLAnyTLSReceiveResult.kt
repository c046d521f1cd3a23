package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

/**
 * Reader-visible AnyTLS receive accounting.
 *
 * @property bufferedBytes Count of buffered readable bytes.
 * @property exactBufferedBytes Exact reader-visible buffered bytes.
 * @property bufferedFrames Count of buffered frames.
 */
internal data class KLAnyTLSReceiveResult(
    val bufferedBytes: Int,
    val exactBufferedBytes: Int,
    val bufferedFrames: Int
) {
    companion object {
        /**
         * One shared instance with every count zero; all fields are vals, so callers can reuse it.
         */
        val EMPTY: KLAnyTLSReceiveResult = KLAnyTLSReceiveResult(0, 0, 0)
    }
}
