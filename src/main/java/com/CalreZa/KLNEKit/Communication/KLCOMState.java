package com.CalreZa.KLNEKit.Communication;

import app.util2.z6_2;

/**
 * Declaration order fixes ordinal() and values() order, so reordering changes both.
 */
public enum KLCOMState {
   Init,
   Password,
   Command;

   private static final vh.a_2 $ENTRIES;

   static {
      $ENTRIES = z6_2.a(values());
   }

   public static vh.a_2 getEntries() {
      return $ENTRIES;
   }
}
