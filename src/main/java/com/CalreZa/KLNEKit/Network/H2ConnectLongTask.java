package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task that passes a captured {@link KLH2ConnectConnection} and two captured
 * {@code long} values to the step selected by {@code kind}.
 */
public final class H2ConnectLongTask implements ci.a_2 {
  public final KLH2ConnectConnection connection;
  public final long first;
  public final long second;
  public final int kind;

  /**
   * The two long values reach every step in the same order. Their meaning depends on the step, so
   * swapping them at a call site is not caught by the compiler.
   */
  public H2ConnectLongTask(KLH2ConnectConnection connection, long first, long second, int kind) {
    this.kind = kind;
    this.connection = connection;
    this.first = first;
    this.second = second;
  }

  @Override
  public final Object invoke() {
    // Any kind above 1 runs armSilenceCheckStep.
    switch (this.kind) {
      case 0:
        return KLH2ConnectConnection.sendPingStep(connection, first, second);
      case 1:
        return KLH2ConnectConnection.idleTimeoutStep(connection, first, second);
      default:
        return KLH2ConnectConnection.armSilenceCheckStep(connection, first, second);
    }
  }
}
