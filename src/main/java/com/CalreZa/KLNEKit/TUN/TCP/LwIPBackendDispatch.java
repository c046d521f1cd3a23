/*
 * Wraps one lwIP backend as a no-argument function. invoke runs one of five static
 * KLLwIPTUNBackend bodies, lambda$2 to lambda$6, chosen by kind.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch over a KLLwIPTUNBackend; kind selects the lambda body to run. */
public final class LwIPBackendDispatch implements Function0 {
   public final int kind;
   public final KLLwIPTUNBackend backend;
   public LwIPBackendDispatch(KLLwIPTUNBackend backend, int kind) { this.kind = kind; this.backend = backend; }

   @Override
   public final Object invoke() {
      int kind = this.kind; KLLwIPTUNBackend backend = this.backend;
      // Kind k from 0 to 3 runs lambda$(k+2), so kind 1 reaches lambda$3. Kind 4 and any value
      // outside 0 to 3 run lambda$6.
      switch (kind) {
         case 0:  return KLLwIPTUNBackend.lambda$2(backend);
         case 1:  return KLLwIPTUNBackend.lambda$3(backend);
         case 2:  return KLLwIPTUNBackend.lambda$4(backend);
         case 3:  return KLLwIPTUNBackend.lambda$5(backend);
         default: return KLLwIPTUNBackend.lambda$6(backend);
      }
   }
}
