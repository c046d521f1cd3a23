package com.CalreZa.KLNEKit.RawSocket.SSH;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;

import java.util.List;

public interface KLSSHSession {
    boolean isConnected();

    boolean isConnecting();

    boolean isDisconnected();

    KLSSHSessionDelegate getDelegate();

    void setDelegate(KLSSHSessionDelegate delegate);

    void setUnderlyingProxy(KLAdapterFactory factory);

    boolean isAvailable();

    void connect(
            String host,
            int port,
            String username,
            String password,
            String privateKey,
            String passphrase,
            List<String> expectedSSHFingerprints,
            KLSSHSessionOptions options
    );

    /**
     * Opens a channel to destinationHost on destinationPort through this session. The channel's
     * events go to the delegate passed here.
     */
    KLSSHChannel openDirectChannel(
            String destinationHost,
            int destinationPort,
            KLSSHChannelDelegate delegate
    );

    void disconnect();

    /**
     * The default setUnderlyingProxy does nothing, so implementations that ignore proxies need not
     * override it.
     */
    public final class DefaultImpls {
        public static void setUnderlyingProxy(KLSSHSession session, KLAdapterFactory factory) {
        }
    }
}
