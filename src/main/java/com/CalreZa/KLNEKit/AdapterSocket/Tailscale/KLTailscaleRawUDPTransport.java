/*
 * Raw UDP socket abstraction that sends datagrams to a host and port and delivers received ones
 * through a handler.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import java.io.IOException;

public interface KLTailscaleRawUDPTransport {
    public void close();

    public String getLocalEndpoint();

    public void send(byte[] data, String host, int port);

    /**
     * The handler takes the bytes, a host string and a port; starting can throw IOException.
     */
    public void start(Function3<? super byte[], ? super String, ? super Integer, Unit> handler) throws IOException;
}
