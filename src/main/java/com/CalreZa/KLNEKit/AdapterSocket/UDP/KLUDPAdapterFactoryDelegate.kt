/*
 * Callbacks from a UDP adapter; implementers must handle disconnect, while connect defaults to
 * doing nothing.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

interface KLUDPAdapterFactoryDelegate {
    fun didConnect(adapter: KLBaseUDPAdapter) {}
    fun didDisconnect(adapter: KLBaseUDPAdapter)
}
