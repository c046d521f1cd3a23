/*
 * Byte-sending contract: send takes each chunk, close ends the transport.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public interface KLH2ByteTransport {
    public void close();

    public void send(byte[] data);
}
