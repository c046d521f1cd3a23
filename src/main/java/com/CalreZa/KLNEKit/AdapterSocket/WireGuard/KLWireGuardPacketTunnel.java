/*
 * Declares start, isRunning and a writePacket that returns a boolean, for a packet tunnel.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard;

public interface KLWireGuardPacketTunnel {
    boolean isRunning();

    void start();

    boolean writePacket(byte[] packet);
}
