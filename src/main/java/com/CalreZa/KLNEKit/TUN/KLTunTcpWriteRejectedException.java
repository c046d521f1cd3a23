package com.CalreZa.KLNEKit.TUN;

import com.CalreZa.KLNEKit.Configurations.KLConfigUtils;

/** Signals that a TUN TCP write was rejected. */
public final class KLTunTcpWriteRejectedException extends Exception {
   public KLTunTcpWriteRejectedException(long connectionId, long sequence) {
      // The sequence is appended after the builder that holds the prefix, the id and the "/"
      // separator.
      super(KLConfigUtils.newBuilderWithLong(connectionId, "TUN TCP write rejected: ", "/").append(sequence).toString());
   }
}
