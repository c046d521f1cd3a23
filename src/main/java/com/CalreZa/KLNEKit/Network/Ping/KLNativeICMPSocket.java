/*
 * Minimal contract for a native ICMP socket that sends byte arrays, returns byte arrays for a
 * given size, and closes.
 */
package com.CalreZa.KLNEKit.Network.Ping;

public interface KLNativeICMPSocket {
    void send(byte[] data);

    byte[] receive(int size);

    void close();
}
