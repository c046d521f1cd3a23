/*
 * HTTP/2 client exception type for errors when resource limits are exceeded.
 */
package com.CalreZa.KLNEKit.Network

internal class KLHTTP2ResourceLimitException(message: String) : KLHTTP2ClientException(message)
