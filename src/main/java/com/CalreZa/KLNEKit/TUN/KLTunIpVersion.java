package com.CalreZa.KLNEKit.TUN;

import app.util2.z6_2;
import kotlin.enums.EnumEntries;

public enum KLTunIpVersion {
   IPv4,
   IPv6;

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   /**
    * Built from values(), so entries follow declaration order, IPv4 first.
    */
   private static final EnumEntries $ENTRIES = z6_2.a(values());
}
