package com.CalreZa.KLNEKit.Network.HTTP3

/** The server reset an HTTP/3 stream. */
internal class KLHTTP3StreamException(val errorCode: Long) : Exception(
    "HTTP/3 stream was reset by the server (0x${errorCode.toString(16)})"
)
