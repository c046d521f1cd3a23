/*
 * Lists three states, Init, Password and Command, whose ordinals 0 to 2 follow that order.
 */
package com.CalreZa.KLNEKit.Communication;

import kotlin.enums.EnumEntriesKt;

public enum KLCOMState {
   Init,
   Password,
   Command;

   private static final kotlin.enums.EnumEntries $ENTRIES;

   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
   }

   public static kotlin.enums.EnumEntries getEntries() {
      return $ENTRIES;
   }
}
