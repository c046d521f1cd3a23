/*
 * Selects the TUN TCP backend, either LWIP or a Kotlin shim for tests. getEntries lists both in
 * order.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTUNTCPBackendMode {
   LWIP,
   KOTLIN_SHIM_FOR_TESTS;

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
