/*
 * Enumerates outbound policy kinds, from Direct and Reject through many proxy and tunnel
 * protocols. getEntries returns a list built once, in declaration order, which also fixes the
 * ordinals.
 */
package com.CalreZa.KLNEKit.Configurations;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLPolicyType {
   Direct,
   Reject,
   HTTP,
   HTTPS,
   SOCKS,
   SOCKSTLS,
   SS,
   SSR,
   Trojan,
   VMess,
   VLESS,
   SSH,
   AnyTLS,
   TUIC,
   Hysteria2,
   WireGuard,
   ShadowTLS,
   MASQUE,
   Tailscale,
   AmneziaWG,
   Mono,
   MonoLite;

   private static final EnumEntries<KLPolicyType> $ENTRIES;

   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
   }

   public static EnumEntries<KLPolicyType> getEntries() {
      return $ENTRIES;
   }
}
