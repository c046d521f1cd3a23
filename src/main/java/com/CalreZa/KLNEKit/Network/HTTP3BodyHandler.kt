/*
 * Forwards every body chunk the HTTP/3 stream delivers straight to the exchange's body method.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3StreamBodyHandler

class HTTP3BodyHandler(private val exchange: KLURLSessionDataTask.HTTP3Exchange) : KLHTTP3StreamBodyHandler {
    override fun onBody(bytes: ByteArray) {
        exchange.body(bytes)
    }
}
