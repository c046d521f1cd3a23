/*
 * Holds top-level constants: a cap of 64 sessions and USB accept-stop polling timings in
 * milliseconds.
 */
package com.CalreZa.KLNEKit.Communication;

public final class KLComServerManagerKt {
   public static final int KL_COM_MAX_SESSIONS = 64;
   private static final long USB_ACCEPT_STOP_POLL_MS = 25L;
   private static final long USB_ACCEPT_STOP_TIMEOUT_MS = 2000L;
}
