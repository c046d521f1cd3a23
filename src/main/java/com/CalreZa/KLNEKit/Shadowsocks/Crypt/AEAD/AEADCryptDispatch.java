/*
 * Turns one KLSSAEADCryptBase into a no-argument function. invoke uses the stored kind to pick one
 * of eight static bodies on that class and passes the base to it.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD;

import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch for KLSSAEADCryptBase; kind selects the lambda body to run. */
public final class AEADCryptDispatch implements Function0 {
   public final int kind;
   public final KLSSAEADCryptBase base;
   public AEADCryptDispatch(KLSSAEADCryptBase base, int kind) { this.kind = kind; this.base = base; }

   @Override
   public final Object invoke() {
      int kind = this.kind; KLSSAEADCryptBase base = this.base;
      // Kinds 0 to 6 each select the body with the same number. Any other value, including a
      // negative one, falls through to lambda$7.
      switch (kind) {
         case 0: return KLSSAEADCryptBase.lambda$0(base);
         case 1: return KLSSAEADCryptBase.lambda$1(base);
         case 2: return KLSSAEADCryptBase.lambda$2(base);
         case 3: return KLSSAEADCryptBase.lambda$3(base);
         case 4: return KLSSAEADCryptBase.lambda$4(base);
         case 5: return KLSSAEADCryptBase.lambda$5(base);
         case 6: return KLSSAEADCryptBase.lambda$6(base);
         default: return KLSSAEADCryptBase.lambda$7(base);
      }
   }
}
