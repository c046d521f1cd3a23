/*
 * Base exception for the HTTP/2 client, extending IllegalStateException.
 */
package com.CalreZa.KLNEKit.Network

internal open class KLHTTP2ClientException(message: String) : IllegalStateException(message)
