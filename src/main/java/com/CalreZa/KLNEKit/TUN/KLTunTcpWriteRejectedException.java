package com.CalreZa.KLNEKit.TUN;

/** Signals that a TUN TCP write was rejected. */
public final class KLTunTcpWriteRejectedException extends Exception {
   public KLTunTcpWriteRejectedException(long connectionId, long sequence) {
      // The prefix, the id, the "/" separator, then the sequence.
      super("TUN TCP write rejected: " + connectionId + "/" + sequence);
   }
}
