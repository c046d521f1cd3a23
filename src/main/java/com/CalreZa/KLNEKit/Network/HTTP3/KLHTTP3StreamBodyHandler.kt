package com.CalreZa.KLNEKit.Network.HTTP3

/** Receives a streaming response's body, chunk by chunk, as it arrives. */
fun interface KLHTTP3StreamBodyHandler {
    fun onBody(bytes: ByteArray)
}
