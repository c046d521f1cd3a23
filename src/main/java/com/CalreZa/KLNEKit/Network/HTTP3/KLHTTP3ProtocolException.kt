package com.CalreZa.KLNEKit.Network.HTTP3

/** Invalid HTTP/3 behavior or wire data. */
internal class KLHTTP3ProtocolException(message: String) : Exception(message)
