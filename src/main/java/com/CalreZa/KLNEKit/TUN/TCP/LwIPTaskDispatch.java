/*
 * Defers one of three KLLwIPTUNBackend callbacks. Each takes the backend, a connection id, an int,
 * and a payload whose type depends on kind: a listen entry, a Throwable, or data bytes.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function0;

import java.io.Serializable;

/** Merged lambda dispatch for KLLwIPTUNBackend. kind: 0=Entry payload, 1=Throwable payload, otherwise byte[] payload for the data callback */
public final class LwIPTaskDispatch implements Function0 {
   public final int kind;
   public final KLLwIPTUNBackend backend;
   public final int connectionId;
   public final int value;
   public final Object payload;
   /**
    * This general constructor accepts any Serializable payload. Its runtime type must match kind,
    * or invoke throws ClassCastException.
    */
   public LwIPTaskDispatch(KLLwIPTUNBackend backend, int connectionId, int value, Serializable payload, int kind) {
      this.kind = kind; this.backend = backend; this.connectionId = connectionId; this.value = value; this.payload = payload;
   }
   /**
    * Shortcut for kind 0: the entry becomes the payload and serviceGeneration is stored in value.
    */
   public LwIPTaskDispatch(KLLwIPTUNBackend backend, int connectionId, KLLwIPTUNBackend.Entry listenEntry, int serviceGeneration) {
      this.kind = 0; this.backend = backend; this.connectionId = connectionId; this.payload = listenEntry; this.value = serviceGeneration;
   }
   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:  { KLLwIPTUNBackend.Entry entry = (KLLwIPTUNBackend.Entry) this.payload; int sg = this.value; return KLLwIPTUNBackend.lambda$7(backend, this.connectionId, entry, sg); }
         // Kind 1 passes value before the Throwable, whereas kind 0 passes the entry before value.
         // Mind the argument order when editing either body.
         case 1:  { Throwable err = (Throwable) this.payload; return KLLwIPTUNBackend.lambda$8(backend, this.connectionId, this.value, err); }
         default: { byte[] d = (byte[]) this.payload; return KLLwIPTUNBackend$dataCallback$1.lambda$0(backend, this.connectionId, this.value, d); }
      }
   }
}
