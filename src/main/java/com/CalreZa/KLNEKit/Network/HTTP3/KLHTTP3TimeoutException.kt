package com.CalreZa.KLNEKit.Network.HTTP3

/** An HTTP/3 operation timed out. */
internal class KLHTTP3TimeoutException(message: String) : Exception(message)
