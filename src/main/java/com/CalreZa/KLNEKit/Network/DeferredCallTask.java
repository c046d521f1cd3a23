/*
 * Holds a deferred call: the constructor captures two references, an int and a Serializable
 * payload, and invoke later casts them to the types the chosen handler needs and returns that
 * handler's result. Kinds 0 and 1 both target a carrier and its link user and differ only in
 * whether the payload is an error or a data chunk. Every other kind goes to the connect socket's
 * write handler.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

import java.io.Serializable;

/**
 * A no-argument task that calls a static handler with two captured references, a captured
 * {@code int} and a captured payload; {@code kind} selects the handler.
 */
public final class DeferredCallTask implements ci.a_2 {
  /**
   * first and second are typed Object so one class can serve both the carrier and the socket
   * cases. A kind that does not match the captured objects fails with ClassCastException when
   * invoke runs, not at construction.
   */
  public final Object first;
  public final Object second;
  public final Serializable payload;
  public final int index;
  public final int kind;

  public DeferredCallTask(Object first, Object second, int index, Serializable payload, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.index = index;
    this.payload = payload;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        {
          KLMonoH2Carrier carrier = (KLMonoH2Carrier) this.first;
          KLMonoH2Carrier.LinkUser linkUser = (KLMonoH2Carrier.LinkUser) this.second;
          Exception error = (Exception) this.payload;
          return KLMonoH2Carrier.LinkUser.onStreamError(carrier, linkUser, index, error);
        }
      case 1:
        {
          KLMonoH2Carrier carrier = (KLMonoH2Carrier) this.first;
          KLMonoH2Carrier.LinkUser linkUser = (KLMonoH2Carrier.LinkUser) this.second;
          byte[] chunk = (byte[]) this.payload;
          return KLMonoH2Carrier.LinkUser.onStreamData(carrier, linkUser, index, chunk);
        }
      // Kind 2 and any value outside 0 and 1, negatives included, reach this branch.
      default:
        {
          KLTCPBaseSocket socket = (KLTCPBaseSocket) this.first;
          KLH2ConnectSocket h2ConnectSocket = (KLH2ConnectSocket) this.second;
          // The payload is cast to Integer, so the value must have been captured boxed; a null
          // payload passes the cast and reaches the handler unchanged.
          Integer remaining = (Integer) this.payload;
          return KLH2ConnectSocket.runTcpDidWrite(socket, h2ConnectSocket, index, remaining);
        }
    }
  }
}
