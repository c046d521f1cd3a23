/*
 * HTTP/2 client exception for protocol errors; it can be subclassed.
 */
package com.CalreZa.KLNEKit.Network

internal open class KLHTTP2ProtocolException(message: String) : KLHTTP2ClientException(message)
