/*
 * Callback interface that receives a KLWireGuardTunnel's errors and received packets, with the
 * tunnel passed in each call.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard;

public interface KLWireGuardTunnelDelegate {
    void wireGuardTunnelDidEncounterError(KLWireGuardTunnel tunnel, Exception error);

    void wireGuardTunnelDidReceivePacket(KLWireGuardTunnel tunnel, byte[] packet);
}
