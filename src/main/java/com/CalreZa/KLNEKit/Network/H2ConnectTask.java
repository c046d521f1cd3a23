/*
 * Defers one of six KLH2ConnectConnection steps until invoke runs, then returns whatever that step
 * returns. The task stores only the connection and a selector, so it can be queued and run later.
 */
package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task bound to a {@link KLH2ConnectConnection}; {@code kind} selects which
 * connection step runs.
 */
public final class H2ConnectTask implements ci.a_2 {
  public final KLH2ConnectConnection connection;
  public final int kind;

  public H2ConnectTask(KLH2ConnectConnection connection, int kind) {
    this.kind = kind;
    this.connection = connection;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return KLH2ConnectConnection.streamCountChangedStep(connection);
      case 1:
        return KLH2ConnectConnection.closeStep(connection);
      case 2:
        return KLH2ConnectConnection.startConnecting(connection);
      case 3:
        return KLH2ConnectConnection.h2LinkStreamDidReceiveBodyStep(connection);
      case 4:
        return KLH2ConnectConnection.h2LinkDidDrainStep(connection);
      // Kind 5 and any value outside 0 to 4, negatives included, fall through to the stream-closed
      // step, so a mistyped kind quietly runs this step.
      default:
        return KLH2ConnectConnection.h2LinkStreamDidCloseStep(connection);
    }
  }
}
