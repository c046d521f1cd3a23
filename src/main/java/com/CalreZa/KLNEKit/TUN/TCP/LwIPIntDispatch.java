/*
 * Captures a backend, a connection id and one int so that a later invoke can run one of six static
 * KLLwIPTUNBackend bodies with those three arguments, in that order.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch for KLLwIPTUNBackend lambdas taking two int values; kind selects the body. */
public final class LwIPIntDispatch implements Function0 {
   public final int kind;
   public final KLLwIPTUNBackend backend;
   public final int connectionId;
   public final int value;
   public LwIPIntDispatch(KLLwIPTUNBackend backend, int connectionId, int value, int kind) {
      this.kind = kind; this.backend = backend; this.connectionId = connectionId; this.value = value;
   }
   @Override
   public final Object invoke() {
      // Kind k from 0 to 4 runs lambda$(k+9), so kind 2 reaches lambda$11. Kind 5 and any
      // unmatched value, including a negative one, run lambda$14.
      switch (this.kind) {
         case 0:  return KLLwIPTUNBackend.lambda$9(backend, this.connectionId, this.value);
         case 1:  return KLLwIPTUNBackend.lambda$10(backend, this.connectionId, this.value);
         case 2:  return KLLwIPTUNBackend.lambda$11(backend, this.connectionId, this.value);
         case 3:  return KLLwIPTUNBackend.lambda$12(backend, this.connectionId, this.value);
         case 4:  return KLLwIPTUNBackend.lambda$13(backend, this.connectionId, this.value);
         default: return KLLwIPTUNBackend.lambda$14(backend, this.connectionId, this.value);
      }
   }
}
