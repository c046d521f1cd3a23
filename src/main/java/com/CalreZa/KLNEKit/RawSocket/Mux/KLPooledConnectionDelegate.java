package com.CalreZa.KLNEKit.RawSocket.Mux;

/**
 * Told when a pooled connection closes, or when one of its streams closes.
 */
public interface KLPooledConnectionDelegate {
    void pooledConnectionDidClose(KLPooledConnection kLPooledConnection);

    void pooledConnectionStreamDidClose(KLPooledConnection kLPooledConnection, KLMuxStream kLMuxStream);
}
