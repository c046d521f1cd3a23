/*
 * Callback contract with one method, which receives the KLTunnel that has closed.
 */
package com.CalreZa.KLNEKit.Tunnel;

public interface KLTunnelDelegate {
    void tunnelDidClosed(KLTunnel tunnel);
}
