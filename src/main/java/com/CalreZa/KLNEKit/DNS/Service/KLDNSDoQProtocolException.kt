/*
 * Signals a malformed DoQ response. The decoder stores it as its protocolError.
 */
package com.CalreZa.KLNEKit.DNS.Service

internal class KLDNSDoQProtocolException : Exception {
    constructor(message: String) : super(message)
}
