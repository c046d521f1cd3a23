/*
 * Callbacks from a pooled connection when it closes or when one of its streams closes.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

public interface KLPooledConnectionDelegate {
    void pooledConnectionDidClose(KLPooledConnection connection);

    void pooledConnectionStreamDidClose(KLPooledConnection connection, KLMuxStream stream);
}
