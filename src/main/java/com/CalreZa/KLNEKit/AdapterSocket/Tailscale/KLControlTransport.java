package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.io.IOException;

public interface KLControlTransport {
    public void close();

    public boolean isClosed();

    public byte[] read() throws IOException;

    public UpgradeResult upgrade(String host, int port, boolean useTls, String path, String protocol, String handshake, String authorization);

    public void write(byte[] data);

    public static final class DefaultImpls {
        public static boolean isClosed(KLControlTransport transport) {
            return false;
        }
    }

}
