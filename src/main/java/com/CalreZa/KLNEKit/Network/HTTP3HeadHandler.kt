/*
 * Relays the response status code and header map from the HTTP/3 stream to the exchange's head
 * method.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3StreamHeadHandler

class HTTP3HeadHandler(private val exchange: KLURLSessionDataTask.HTTP3Exchange) : KLHTTP3StreamHeadHandler {
    override fun onHead(status: Int, headers: Map<String, String>) {
        exchange.head(status, headers)
    }
}
