package com.CalreZa.KLNEKit.Network.HTTP3

/** An HTTP/3 limit was exceeded. */
internal class KLHTTP3LimitException(message: String) : Exception(message)
