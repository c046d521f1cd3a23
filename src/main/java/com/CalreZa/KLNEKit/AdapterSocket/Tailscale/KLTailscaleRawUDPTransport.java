package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.f_2;

import java.io.IOException;

public interface KLTailscaleRawUDPTransport {
    public void close();

    public String getLocalEndpoint();

    public void send(byte[] data, String host, int port);

    public void start(f_2 handler) throws IOException;
}
