@file:JvmName("KLHTTP3ClientKt")

package com.CalreZa.KLNEKit.Network.HTTP3

/**
 * True when the failure means the request was not processed by the server: an
 * unprocessed failure, or a stream reset with H3_REQUEST_REJECTED.
 */
internal fun Throwable.isHTTP3Unprocessed(): Boolean =
    when (this) {
        is KLHTTP3UnprocessedException -> true
        // H3_REQUEST_REJECTED.
        is KLHTTP3StreamException -> errorCode == 0x10BL
        else -> false
    }
