package com.CalreZa.KLNEKit.Configurations;

import app.util2.z6_2;

/**
 * Declaration order fixes ordinal() and values() order, so insert new kinds with care.
 */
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

   private static final vh.a_2 $ENTRIES;

   static {
      $ENTRIES = z6_2.a(values());
   }

   public static vh.a_2 getEntries() {
      return $ENTRIES;
   }
}
