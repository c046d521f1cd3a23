/*
 * Binds a platform adapter and a runtime config into a no-argument function. invoke runs one of
 * two static KLTUNManager bodies and passes it both values unchanged.
 */
package com.CalreZa.KLNEKit.TUN.Core;

import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter;
import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch for KLTUNManager lambdas over an adapter and runtime config. */
public final class TUNManagerDispatch implements Function0 {
   public final int kind;
   public final KLTUNPlatformAdapter adapter;
   public final KLTUNRuntimeConfig config;
   public TUNManagerDispatch(KLTUNPlatformAdapter adapter, KLTUNRuntimeConfig config, int kind) {
      this.kind = kind; this.adapter = adapter; this.config = config;
   }
   @Override
   public final Object invoke() {
      // Only kind 0 selects lambda$0, and every other value runs lambda$1. The two bodies are
      // therefore chosen by "is it zero", not by a range check.
      switch (this.kind) {
         case 0:  return KLTUNManager.lambda$0(this.adapter, this.config);
         default: return KLTUNManager.lambda$1(this.adapter, this.config);
      }
   }
}
