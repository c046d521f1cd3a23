/*
 * Binds a server session to a kind code, so one Runnable class can run any of three session tasks:
 * push-event, run or quiet-due handling.
 */
package com.CalreZa.KLNEKit.Communication;

// Runs one of several session tasks, chosen by kind.
public final class SessionRunnable implements Runnable {
   public final KLComServerSession session;
   public final int kind;

   public SessionRunnable(final KLComServerSession session, final int kind) {
      this.kind = kind;
      this.session = session;
   }

   @Override
   public final void run() {
      // Any kind other than 0 or 1 falls through to the quiet-due task, so an unknown code is run,
      // not rejected.
      switch (this.kind) {
         case 0:
            KLComServerSession.onPushEventDue$lambda$5$lambda$3(this.session);
            break;
         case 1:
            KLComServerSession.run$lambda$2(this.session);
            break;
         default:
            KLComServerSession.onQuietDue$lambda$7(this.session);
      }

   }
}
