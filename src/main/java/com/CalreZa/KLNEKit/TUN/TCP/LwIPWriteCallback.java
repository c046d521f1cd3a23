/*
 * Two-argument callback holding a backend and two ints. invoke casts its arguments according to
 * kind and passes them, after the stored ints, to a static KLLwIPTUNBackend body.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function2;

/** Merged two-argument lambda dispatch for KLLwIPTUNBackend. kind: 0=(byte[], Integer), otherwise (Integer, Throwable) */
public final class LwIPWriteCallback implements Function2 {
   public final int kind;
   public final KLLwIPTUNBackend backend;
   public final int first;
   public final int second;
   public LwIPWriteCallback(KLLwIPTUNBackend backend, int first, int second, int kind) {
      this.kind = kind; this.backend = backend; this.first = first; this.second = second;
   }
   @Override
   public final Object invoke(Object x, Object y) {
      switch (this.kind) {
         case 0: { byte[] p = (byte[]) x; Integer f = (Integer) y; return KLLwIPTUNBackend.lambda$0(this.backend, this.first, this.second, p, f); }
         // Unboxing x to int throws NullPointerException if x is null. Kind 0, by contrast, keeps
         // the Integer boxed and passes null through.
         default: { int idx = (Integer) x; Throwable error = (Throwable) y; return KLLwIPTUNBackend.lambda$1(this.backend, this.first, this.second, idx, error); }
      }
   }
}
