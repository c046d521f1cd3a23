/*
 * Creates threads for executors, with a kind code fixed at construction choosing which routine
 * builds every thread. Kinds 0 to 3 pass the stored name and the runnable to an accept, tick,
 * strict or builder routine. Any other kind gets a plain thread with that name.
 */
package com.CalreZa.KLNEKit.Communication;

import app.chute.tasks.BuilderFactory;

import com.CalreZa.KLNEKit.Manager.KLTimeManager;

import java.util.concurrent.ThreadFactory;

// Thread factory whose behaviour is chosen by kind.
public final class DelegatingThreadFactory implements ThreadFactory {
   public final String threadName;
   public final int kind;

   public DelegatingThreadFactory(final String threadName, final int kind) {
      this.kind = kind;
      this.threadName = threadName;
   }

   @Override
   public final Thread newThread(final Runnable runnable) {
      // The kind never changes after construction, so every thread from one factory takes the same
      // branch.
      switch (this.kind) {
         case 0:
            return KLComServerManager.acceptThreadFactory$lambda$1(this.threadName, runnable);
         case 1:
            return KLComServerManager.tickThreadFactory$lambda$3(this.threadName, runnable);
         case 2:
            return KLTimeManager.strictThreadFactory$lambda$3(this.threadName, runnable);
         case 3:
            return BuilderFactory.newThread(runnable, this.threadName, true);
      }

      Thread thread = new Thread(runnable, this.threadName);
      // 10 is Thread.MAX_PRIORITY, so threads on this fallback path run at the highest priority.
      thread.setPriority(10);
      return thread;
   }
}
