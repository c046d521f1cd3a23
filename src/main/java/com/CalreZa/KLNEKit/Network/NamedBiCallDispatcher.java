/*
 * Binds a target and a label to a two-argument callback, so whoever calls it supplies only the two
 * results. invoke casts or unboxes them for the handler that kind selects, and every handler
 * receives the label right after the target.
 */
package com.CalreZa.KLNEKit.Network;

import java.net.Socket;

/**
 * A two-argument callback that forwards a captured target, a captured label and both arguments
 * to a static handler selected by {@code kind}.
 */
public final class NamedBiCallDispatcher implements ci.e_2 {
  public final Object target;
  public final String label;
  public final int kind;

  /**
   * The parameter order is label, kind, then target, which differs from the field order.
   */
  public NamedBiCallDispatcher(String label, int kind, Object target) {
    this.kind = kind;
    this.target = target;
    this.label = label;
  }

  @Override
  public final Object invoke(Object first, Object second) {
    switch (this.kind) {
      case 0:
        {
          KLXHTTPMuxEntry muxEntry = (KLXHTTPMuxEntry) this.target;
          // booleanValue throws NullPointerException when first is null, so this callback must be
          // given a real Boolean.
          return KLXHTTPMuxManager.connectionSettledCallback(muxEntry, label, ((Boolean) first).booleanValue(), (Exception) second);
        }
      case 1:
        {
          KLURLSessionDataTask task = (KLURLSessionDataTask) this.target;
          Socket socket = (Socket) first;
          // The Long is unboxed the same way, so a null second throws NullPointerException.
          long overallStartNanos = ((Long) second).longValue();
          return KLURLSessionDataTask.onSocketReady(task, label, socket, overallStartNanos);
        }
      default:
        {
          KLXHTTPH2Transport transport = (KLXHTTPH2Transport) this.target;
          KLXHTTPH2Link link = (KLXHTTPH2Link) first;
          Exception exception = (Exception) second;
          return KLXHTTPH2Transport.onLinkResult(transport, label, link, exception);
        }
    }
  }
}
