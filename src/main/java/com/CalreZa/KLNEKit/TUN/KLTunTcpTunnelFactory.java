/*
 * Creates a KLTunTcpTunnelHandle from a proxy socket and a tunnel delegate.
 */
package com.CalreZa.KLNEKit.TUN;

import com.CalreZa.KLNEKit.Tunnel.KLTunnelDelegate;

public interface KLTunTcpTunnelFactory {
   KLTunTcpTunnelHandle create(KLTunProxySocket connectionSocket, KLTunnelDelegate tunnel);
}
