/*
 * Callbacks that an exchange makes on its queue for status, body chunks, finish and leaving its
 * line; leaving the line does nothing by default.
 */
package com.CalreZa.KLNEKit.Network

interface KLMonoExchangeDelegate {
    fun monoExchangeDidReceiveStatus(exchange: KLMonoExchange, status: Int, headers: Map<String, String>)

    fun monoExchangeDidReceiveBody(exchange: KLMonoExchange, data: ByteArray)

    fun monoExchangeDidFinish(exchange: KLMonoExchange, error: Exception?)

    fun monoExchangeDidLeaveLine(exchange: KLMonoExchange) {}
}
