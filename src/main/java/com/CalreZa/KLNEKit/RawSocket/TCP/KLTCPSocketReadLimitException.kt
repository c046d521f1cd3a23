/*
 * An exception that carries only a message, used when a TCP socket read hits a limit.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

class KLTCPSocketReadLimitException(message: String) : Exception(message)
