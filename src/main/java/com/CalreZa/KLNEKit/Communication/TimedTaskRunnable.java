/*
 * Carries a target and two long arguments into a scheduled check. Kind 0 runs a session
 * read-deadline check; any other kind runs a TUN TCP sniff timeout.
 */
package com.CalreZa.KLNEKit.Communication;

import com.CalreZa.KLNEKit.TUN.KLTunTcpConnectionManager;

// Runs a timed check on the target, chosen by kind.
public final class TimedTaskRunnable implements Runnable {
   public final int kind;
   public final Object target;
   /**
    * Both longs are passed unchanged, in the same order, to the chosen check.
    */
   public final long firstArg;
   public final long secondArg;

   public TimedTaskRunnable(final Object target, final long firstArg, final long secondArg, final int kind) {
      this.kind = kind;
      this.target = target;
      this.firstArg = firstArg;
      this.secondArg = secondArg;
   }

   @Override
   public final void run() {
      // The target must match the kind: kind 0 needs a KLComServerSession, and every other kind
      // needs a KLTunTcpConnectionManager. A mismatch makes the cast throw ClassCastException.
      switch (this.kind) {
         case 0:
            KLComServerSession.onReadDeadlinePassed((KLComServerSession) this.target, this.firstArg, this.secondArg);
            break;
         default:
            KLTunTcpConnectionManager.runSniffTimeout((KLTunTcpConnectionManager) this.target, this.firstArg, this.secondArg);
      }

   }
}
