package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue;

/**
 * A runnable that hands a captured task and its serial queue to a {@link KLMonoTimer} handler
 * selected by {@code kind}.
 */
public final class SerialQueueRunner implements Runnable {
  public final KLSharedSerialQueue queue;
  public final ci.a_2 task;
  public final int kind;

  /**
   * The queue and task are both handed to the timer on every run. Kind 0 selects fireOnce, and any
   * other value selects fireRepeating.
   */
  public SerialQueueRunner(KLSharedSerialQueue queue, ci.a_2 task, int kind) {
    this.kind = kind;
    this.queue = queue;
    this.task = task;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        KLMonoTimer.fireOnce(queue, task);
        break;
      default:
        KLMonoTimer.fireRepeating(queue, task);
        break;
    }
  }
}
