package com.CalreZa.KLNEKit.Configurations;

import app.util2.z6_2;

/**
 * Declaration order fixes ordinal() and values() order.
 */
public enum KLConfigurationExportMode {
   Internal,
   UserVisible,
   Diagnostic,
   Redacted;

   private static final vh.a_2 $ENTRIES;

   static {
      $ENTRIES = z6_2.a(values());
   }

   public static vh.a_2 getEntries() {
      return $ENTRIES;
   }
}
