/*
 * Holds private constants: an 8192-byte sniff buffer cap and a 0.1-second sniffing timeout.
 */
package com.CalreZa.KLNEKit.TUN;

public final class KLTunTcpConnectionManagerKt {
   private static final int SNIFF_MAX_BUFFERED_BYTES = 8192;
   private static final float DEFAULT_SNIFFING_TIMEOUT_SECONDS = 0.1F;
}
