package com.CalreZa.KLNEKit.ProxySocket

/**
 * Prebuilt HTTP/1.1 error responses the proxy writes to the client when it cannot
 * service a request.
 */
internal val HTTP_502_BAD_GATEWAY: ByteArray =
    "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        .toByteArray(charset = Charsets.UTF_8)

/**
 * Unlike 502 and 504 there is no Content-Length; with Connection: close, the connection close ends
 * the body.
 */
internal val HTTP_431_REQUEST_HEADER_FIELDS_TOO_LARGE: ByteArray =
    "HTTP/1.1 431 Request Header Fields Too Large\r\nConnection: close\r\n\r\n"
        .toByteArray(charset = Charsets.UTF_8)

internal val HTTP_504_GATEWAY_TIMEOUT: ByteArray =
    "HTTP/1.1 504 Gateway Timeout\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        .toByteArray(charset = Charsets.UTF_8)
