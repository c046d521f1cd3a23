package com.CalreZa.KLNEKit.Network.HTTP3

/** Told once when a streaming request ends; a null error means it ended cleanly. */
fun interface KLHTTP3StreamCloseHandler {
    fun onClose(e: Exception?)
}
