/*
 * Packs a payload, an int index and a long value into a no-argument function. invoke casts the
 * payload to the type its kind expects and forwards all three values to a static body on
 * KLTUNManager or KLH2ConnectConnection.
 */
package com.CalreZa.KLNEKit.TUN.Core;

import com.CalreZa.KLNEKit.Network.KLH2ConnectConnection;
import kotlin.jvm.functions.Function0;

/** Merged lambda dispatch; kinds 0 and 1 carry a byte[] payload, the default carries a KLH2ConnectConnection. */
public final class TUNTaskDispatch implements Function0 {
   public final int kind;
   public final Object payload;
   public final int index;
   public final long value;
   public TUNTaskDispatch(Object payload, int index, long value, int kind) {
      this.kind = kind; this.payload = payload; this.index = index; this.value = value;
   }
   @Override
   public final Object invoke() {
      // A payload whose type does not match the kind fails with ClassCastException here, when
      // invoke runs, not at construction.
      switch (this.kind) {
         case 0:  { byte[] data = (byte[]) this.payload; return KLTUNManager.lambda$2(this.index, data, this.value); }
         case 1:  { byte[] data = (byte[]) this.payload; return KLTUNManager.lambda$3(this.index, data, this.value); }
         default: return KLH2ConnectConnection.lambda$0((KLH2ConnectConnection) this.payload, this.index, this.value);
      }
   }
}
