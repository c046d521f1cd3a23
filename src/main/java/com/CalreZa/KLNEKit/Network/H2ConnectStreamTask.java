package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task bound to a {@link KLH2ConnectConnection} and one of its stream users;
 * {@code kind} selects which step runs.
 */
public final class H2ConnectStreamTask implements ci.a_2 {
  public final KLH2ConnectConnection connection;
  public final KLH2ConnectStreamUser user;
  public final int kind;

  public H2ConnectStreamTask(KLH2ConnectConnection connection, KLH2ConnectStreamUser user, int kind) {
    this.kind = kind;
    this.connection = connection;
    this.user = user;
  }

  @Override
  public final Object invoke() {
    // Kind 0 runs finishUserStep. Every other value runs resetUserStep, so a mistyped kind resets
    // the user instead of finishing it.
    switch (this.kind) {
      case 0:
        return KLH2ConnectConnection.finishUserStep(connection, user);
      default:
        return KLH2ConnectConnection.resetUserStep(connection, user);
    }
  }
}
