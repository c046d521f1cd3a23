package com.CalreZa.KLNEKit.Network.HTTP3

/** Receives a streaming response's final status and its headers, pseudo-fields left out. */
fun interface KLHTTP3StreamHeadHandler {
    fun onHead(status: Int, headers: Map<String, String>)
}
