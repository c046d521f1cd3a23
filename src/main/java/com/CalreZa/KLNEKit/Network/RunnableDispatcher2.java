/*
 * Runs one of three two-reference handlers on whatever thread executes it, discarding any result
 * because run returns void. Kind 0 hands a captured no-argument task to a connection, and kind 1
 * passes an input stream to a data task.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

import java.io.InputStream;

/**
 * A runnable that passes two captured references to a static handler selected by {@code kind}.
 */
public final class RunnableDispatcher2 implements Runnable {
  public final Object first;
  public final Object second;
  public final int kind;

  /**
   * As in the other dispatchers, the kind sits between the two references; passing them swapped
   * compiles and fails only when run casts them.
   */
  public RunnableDispatcher2(Object first, int kind, Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        KLH2ConnectConnection.runOnConnection((KLH2ConnectConnection) this.first, (ci.a_2) this.second);
        break;
      case 1:
        KLURLSessionDataTask.readBodyStream((KLURLSessionDataTask) this.first, (InputStream) this.second);
        break;
      default:
        ((KLuTLSSocket.Companion) null).reportRefusedFingerprint((KLTCPBaseSocket) this.first, (KLClientFingerprintRefusedException) this.second);
        break;
    }
  }
}
