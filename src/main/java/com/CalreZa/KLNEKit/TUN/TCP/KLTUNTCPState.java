/*
 * Lists eight connection states in declaration order, from SYN_RECEIVED to CLOSED. getEntries
 * returns them as a list built once when the class loads.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * TUN TCP connection states
 */
public enum KLTUNTCPState {
   SYN_RECEIVED,
   ESTABLISHED,
   FIN_WAIT_1,
   FIN_WAIT_2,
   CLOSING,
   CLOSE_WAIT,
   LAST_ACK,
   CLOSED;

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
