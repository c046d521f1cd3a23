package com.CalreZa.KLNEKit.TUN.TCP;

import app.util2.z6_2;
import kotlin.enums.EnumEntries;

public enum KLTUNTCPBackendMode {
   LWIP,
   KOTLIN_SHIM_FOR_TESTS;

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   /**
    * Entries follow declaration order, so LWIP is ordinal 0.
    */
   private static final EnumEntries $ENTRIES = z6_2.a(values());
}
