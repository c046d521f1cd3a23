/*
 * Enumerates where a TUN destination address came from. getEntries returns all five constants as a
 * list, in declaration order, built once when the class loads.
 */
package com.CalreZa.KLNEKit.TUN;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * TUN目标地址的来源类型
 */
public enum KLTunDestinationSource {
    DirectIp,  // IP
    FakeDns, // 域名（假DNS）
    DnsRecord, // 域名（DNS记录）
    Domain, // 域名
    Reserved; // 保留
   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
   public static EnumEntries getEntries() {
      return $ENTRIES;
   }
}
