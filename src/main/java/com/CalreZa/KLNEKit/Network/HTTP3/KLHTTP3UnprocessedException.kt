package com.CalreZa.KLNEKit.Network.HTTP3

/**
 * Failure after which the request is known not to have been processed by the server.
 */
internal class KLHTTP3UnprocessedException(message: String) : Exception(message)
