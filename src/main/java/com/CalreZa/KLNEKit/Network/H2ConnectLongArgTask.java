package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task that passes a captured {@link KLH2ConnectConnection} and a captured
 * {@code long} to the step selected by {@code kind}.
 */
public final class H2ConnectLongArgTask implements ci.a_2 {
  public final KLH2ConnectConnection connection;
  public final int kind;
  public final long value;

  /**
   * The parameter order is connection, kind, value, whereas H2ConnectLongTask takes kind last.
   */
  public H2ConnectLongArgTask(KLH2ConnectConnection connection, int kind, long value) {
    this.kind = kind;
    this.connection = connection;
    this.value = value;
  }

  @Override
  public final Object invoke() {
    // The value is passed unchanged to every step. Any kind above 1 runs retireStep, so a wrong
    // kind retires the connection instead of timing it out.
    switch (this.kind) {
      case 0:
        return KLH2ConnectConnection.retireDeadlineStep(connection, value);
      case 1:
        return KLH2ConnectConnection.connectTimeoutStep(connection, value);
      default:
        return KLH2ConnectConnection.retireStep(connection, value);
    }
  }
}
