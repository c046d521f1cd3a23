/*
 * Names the two IP versions. getEntries exposes both constants as a list built once when the class
 * loads.
 */
package com.CalreZa.KLNEKit.TUN;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTunIpVersion {
   IPv4,
   IPv6;

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
