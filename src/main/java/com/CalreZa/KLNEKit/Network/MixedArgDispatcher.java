/*
 * Lets eleven unrelated two-reference handlers share one deferred-task class: the caller stores
 * the references in the order the target expects, and invoke casts them only when it runs. The
 * order is not uniform: kind 1 takes the exception first, while kinds 2, 9 and the default take it
 * second, so the slots must be filled per case.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

/**
 * A no-argument task that passes two captured references to a static handler selected by
 * {@code kind}.
 */
public final class MixedArgDispatcher implements ci.a_2 {
  public final Object first;
  public final Object second;
  public final int kind;

  /**
   * The kind sits between the two references here, unlike the field order. Swapping first and
   * second still compiles but throws ClassCastException when invoke runs.
   */
  public MixedArgDispatcher(Object first, int kind, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return KLMonoHTTPSocket.sendUploadChunk((KLMonoHTTPSocket.UploadChunk) this.first, (KLMonoHTTPSocket) this.second);
      case 1:
        return KLH2ConnectConnection.h2LinkDidFailStep((Exception) this.first, (KLH2ConnectConnection) this.second);
      case 2:
        return KLH2ConnectSocket.runPoolFail((KLH2ConnectSocket) this.first, (Exception) this.second);
      case 3:
        return KLH2ConnectSocket.runRead((KLH2ConnectSocket) this.first, (byte[]) this.second);
      case 4:
        // Case 4 casts to Long, so the captured value must be a boxed long; an Integer here fails
        // the cast.
        return KLH2ConnectSocket.runReadLong((KLH2ConnectSocket) this.first, (Long) this.second);
      case 5:
        return KLMonoH1Carrier.runWithCallback((KLMonoH1Carrier) this.first, (ci.c_2) this.second);
      case 6:
        return KLMonoH1Pool.exchangeSettledAction((KLMonoExchange) this.first, (String) this.second);
      case 7:
        return KLMonoH2Carrier.runWithCallback((KLMonoH2Carrier) this.first, (ci.c_2) this.second);
      case 8:
        return KLMonoUDPHTTPSession.onSocketReady((KLMonoUDPHTTPSession) this.first, (KLTCPBaseSocket) this.second);
      case 9:
        return KLXHTTPH2Link.deliverFailure((KLHTTP2LinkUser) this.first, (Exception) this.second);
      // Kind 10 and every unlisted value, negatives included, reach the TLS socket failure
      // handler.
      default:
        return KLuTLSSocket.handleFailure((KLuTLSSocket) this.first, (Exception) this.second);
    }
  }
}
