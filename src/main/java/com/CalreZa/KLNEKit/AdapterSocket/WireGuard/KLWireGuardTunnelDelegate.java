package com.CalreZa.KLNEKit.AdapterSocket.WireGuard;

/**
 * Both callbacks pass the tunnel itself, so one delegate can serve several tunnels.
 */
public interface KLWireGuardTunnelDelegate {
    void wireGuardTunnelDidEncounterError(KLWireGuardTunnel kLWireGuardTunnel, Exception exc);

    void wireGuardTunnelDidReceivePacket(KLWireGuardTunnel kLWireGuardTunnel, byte[] bArr);
}
