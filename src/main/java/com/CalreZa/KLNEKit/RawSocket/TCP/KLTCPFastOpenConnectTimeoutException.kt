/*
 * Timeout raised when a Fast Open connect to host:port expires.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import java.net.SocketTimeoutException

class KLTCPFastOpenConnectTimeoutException(host: String, port: Int) :
    SocketTimeoutException("TCP Fast Open connect to $host:$port timed out")
