/*
 * Holds two private constants: an 8192-byte sniff limit and a fixed IPv6 address in text form.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

public final class KLLwIPTUNBackendKt {
   private static final int SNIFF_MAX_BUFFERED_BYTES = 8192;
   private static final String FAKE_DNS_IPV6_CANONICAL = "fd12:1:1:1:0:0:0:2";
}
