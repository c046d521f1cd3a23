/*
 * Callbacks a multiplexed connection raises for its own lifecycle and for single streams. Connect,
 * close, idle and stream close must be implemented; stream read-state changes and stream opens do
 * nothing by default.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

interface KLMultiplexConnectionDelegate {
    fun multiplexConnectionDidConnect(connection: KLMultiplexConnection)
    fun multiplexConnectionDidClose(connection: KLMultiplexConnection)
    fun multiplexConnectionBecameIdle(connection: KLMultiplexConnection)
    fun multiplexConnectionStreamReadStateDidChange(
        connection: KLMultiplexConnection,
        stream: KLMuxStream,
    ) {}
    fun multiplexConnectionStreamDidClose(connection: KLMultiplexConnection, stream: KLMuxStream)
    fun multiplexConnectionDidOpenStream(connection: KLMultiplexConnection, stream: KLMuxStream) {}
}
