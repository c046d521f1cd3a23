/*
 * Turns one KLTunnel into a no-argument function. invoke runs a static body chosen by kind, spread
 * over three classes: the TCP connection manager, the tunnel itself and the tunnel manager.
 */
package com.CalreZa.KLNEKit.TUN;

import com.CalreZa.KLNEKit.Tunnel.KLTunnel;
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager;
import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch over a KLTunnel; kind selects the lambda body to run. */
public final class TunnelDispatch implements Function0 {
   public final int kind;
   public final KLTunnel tunnel;
   public TunnelDispatch(KLTunnel tunnel, int kind) { this.kind = kind; this.tunnel = tunnel; }

   @Override
   public final Object invoke() {
      int kind = this.kind; KLTunnel tunnel = this.tunnel;
      // Kinds 0 and 1 go to KLTunTcpConnectionManager. Kinds 2 to 7 go to KLTunnel as
      // lambda$(k−2), so kind 5 reaches lambda$3. Any other kind goes to KLTunnelManager.
      switch (kind) {
         case 0:  return KLTunTcpConnectionManager.lambda$0(tunnel);
         case 1:  return KLTunTcpConnectionManager.lambda$1(tunnel);
         case 2:  return KLTunnel.lambda$0(tunnel);
         case 3:  return KLTunnel.lambda$1(tunnel);
         case 4:  return KLTunnel.lambda$2(tunnel);
         case 5:  return KLTunnel.lambda$3(tunnel);
         case 6:  return KLTunnel.lambda$4(tunnel);
         case 7:  return KLTunnel.lambda$5(tunnel);
         default: return KLTunnelManager.lambda$0(tunnel);
      }
   }
}
