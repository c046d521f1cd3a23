/*
 * Contract for an SSH client session: queries on its connection state, a delegate for connect and
 * disconnect events, an optional upstream proxy, connecting with password or key credentials and
 * expected fingerprints, direct channels to a destination, and disconnect.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;

import java.util.List;

public interface KLSSHSession {
    boolean isConnected();

    boolean isConnecting();

    boolean isDisconnected();

    KLSSHSessionDelegate getDelegate();

    void setDelegate(KLSSHSessionDelegate delegate);

    /**
     * The upstream a chained policy reaches the server through; implementations that ignore
     * proxies keep these defaults.
     */
    default KLAdapterFactory getUnderlyingProxy() {
        return null;
    }

    default void setUnderlyingProxy(KLAdapterFactory factory) {
    }

    boolean isAvailable();

    void connect(
            String host,
            int port,
            String username,
            String password,
            String publicKey,
            String privateKey,
            List<String> expectedSSHFingerprints,
            KLSSHSessionOptions options
    );

    /**
     * Each channel reports through its own delegate, which is separate from the session delegate.
     */
    KLSSHChannel openDirectChannel(
            String destinationHost,
            int destinationPort,
            KLSSHChannelDelegate delegate
    );

    void disconnect();
}
