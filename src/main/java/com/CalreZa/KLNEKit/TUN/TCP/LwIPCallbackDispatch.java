/*
 * Binds a backend, a connection id and two ints into a no-argument function. invoke passes all
 * four unchanged to one of three static bodies: the backend's own, the close callback's, or the
 * write-complete callback's.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch for KLLwIPTUNBackend. kind: 0=backend lambda, 1=closeCallback, otherwise writeCompleteCallback */
public final class LwIPCallbackDispatch implements Function0 {
   public final int kind;
   public final KLLwIPTUNBackend backend;
   public final int connectionId;
   public final int first;
   public final int second;
   public LwIPCallbackDispatch(KLLwIPTUNBackend backend, int connectionId, int first, int second, int kind) {
      this.kind = kind; this.backend = backend; this.connectionId = connectionId; this.first = first; this.second = second;
   }
   @Override
   public final Object invoke() {
      // Only kinds 0 and 1 are matched explicitly. Every other kind, negatives included, reaches
      // the write-complete body.
      switch (this.kind) {
         case 0:  return KLLwIPTUNBackend.lambda$15(backend, this.connectionId, this.first, this.second);
         case 1:  return KLLwIPTUNBackend$closeCallback$1.lambda$0(backend, this.connectionId, this.first, this.second);
         default: return KLLwIPTUNBackend$writeCompleteCallback$1.lambda$0(backend, this.connectionId, this.first, this.second);
      }
   }
}
