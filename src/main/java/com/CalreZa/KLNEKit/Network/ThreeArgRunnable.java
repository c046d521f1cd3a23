/*
 * Runs one of two three-argument handlers and discards any result. Kind 0 gives a socket, a string
 * and its Kept record back to the connection pool. Any other kind starts a connection race for a
 * data task with a prepared pin.
 */
package com.CalreZa.KLNEKit.Network;

import java.net.Socket;

/**
 * A runnable that passes three captured references to a static handler selected by {@code kind}.
 */
public final class ThreeArgRunnable implements Runnable {
  public final Object first;
  public final Object second;
  public final Object third;
  public final int kind;

  /**
   * The reference order must match the handler: for kind 0 the socket, string and Kept record;
   * otherwise the data task, pin and race. A mismatch fails only when run casts.
   */
  public ThreeArgRunnable(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        KLURLSessionConnectionPool.releaseKept((Socket) first, (String) second, (KLURLSessionConnectionPool.Kept) third);
        break;
      default:
        {
          KLURLSessionDataTask task = (KLURLSessionDataTask) first;
          PreparedCAPin pin = (PreparedCAPin) second;
          KLURLSessionDataTask.ConnectionRace race = (KLURLSessionDataTask.ConnectionRace) third;
          KLURLSessionDataTask.startRace(task, pin, race);
          break;
        }
    }
  }
}
