package com.CalreZa.KLNEKit.TUN;

/** Signals that a tracked TUN TCP connection was replaced. */
public final class KLTunTcpConnectionReplacedException extends Exception {
   /**
    * The message carries only the connection id, with no sequence or cause.
    */
   public KLTunTcpConnectionReplacedException(long connectionId) {
      super("TUN TCP connection replaced: " + connectionId);
   }
}
