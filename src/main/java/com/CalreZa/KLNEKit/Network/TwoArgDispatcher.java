package com.CalreZa.KLNEKit.Network;

import java.util.Map;

/**
 * A two-argument callback bound to a captured target; {@code kind} selects which static handler
 * receives the target and both arguments.
 */
public final class TwoArgDispatcher implements ci.e_2 {
  public final Object target;
  public final int kind;

  /**
   * The parameter order is kind, then target, which is the reverse of the field order.
   */
  public TwoArgDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke(Object lhs, Object rhs) {
    // Any kind other than 0 or 1 takes the socket branch. An unknown kind therefore surfaces only
    // as a ClassCastException on the target.
    switch (this.kind) {
      case 0:
        {
          KLMonoH2Carrier carrier = (KLMonoH2Carrier) this.target;
          return KLMonoH2Carrier.onLinkResult(carrier, (KLXHTTPH2Link) lhs, (Exception) rhs);
        }
      case 1:
        {
          KLXHTTPConnection connection = (KLXHTTPConnection) this.target;
          return KLXHTTPConnection.dispatchHead(connection, (Integer) lhs, (Map) rhs);
        }
      default:
        {
          KLXHTTPSocket socket = (KLXHTTPSocket) this.target;
          return KLXHTTPSocket.sendUploadPacketAction(socket, (byte[]) lhs, (Long) rhs);
        }
    }
  }
}
