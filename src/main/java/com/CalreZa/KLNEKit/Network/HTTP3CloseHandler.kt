/*
 * Passes the stream's close event, with its exception or null, on to the exchange.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3StreamCloseHandler

class HTTP3CloseHandler(private val exchange: KLURLSessionDataTask.HTTP3Exchange) : KLHTTP3StreamCloseHandler {
    override fun onClose(e: Exception?) {
        exchange.close(e)
    }
}
