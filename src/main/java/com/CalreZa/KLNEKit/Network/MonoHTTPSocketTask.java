/*
 * Wraps one of ten KLMonoHTTPSocket steps in a no-argument task. The step can then be queued and
 * run later on whichever thread calls invoke, which returns the step's own result.
 */
package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task bound to a {@link KLMonoHTTPSocket}; {@code kind} selects which socket step
 * runs.
 */
public final class MonoHTTPSocketTask implements ci.a_2 {
  public final KLMonoHTTPSocket socket;
  public final int kind;

  public MonoHTTPSocketTask(KLMonoHTTPSocket socket, int kind) {
    this.kind = kind;
    this.socket = socket;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return KLMonoHTTPSocket.startStep(socket);
      case 1:
        return KLMonoHTTPSocket.connectStep(socket);
      case 2:
        return KLMonoHTTPSocket.writeHeadStep(socket);
      case 3:
        return KLMonoHTTPSocket.readHeadStep(socket);
      case 4:
        return KLMonoHTTPSocket.readBodyStep(socket);
      case 5:
        return KLMonoHTTPSocket.timeoutStep(socket);
      case 6:
        return KLMonoHTTPSocket.cancelStep(socket);
      case 7:
        return KLMonoHTTPSocket.closeStep(socket);
      case 8:
        return KLMonoHTTPSocket.finishStep(socket);
      // Kind 9 and every value outside 0 to 8 run the release step, so an out-of-range kind does
      // not fail but reaches this step.
      default:
        return KLMonoHTTPSocket.releaseStep(socket);
    }
  }
}
