/*
 * Lists four export modes: Internal, UserVisible, Diagnostic and Redacted. Their ordinals follow
 * this order, so reordering changes any ordinal-based use.
 */
package com.CalreZa.KLNEKit.Configurations;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLConfigurationExportMode {
   Internal,
   UserVisible,
   Diagnostic,
   Redacted;

   private static final EnumEntries<KLConfigurationExportMode> $ENTRIES;

   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
   }

   public static EnumEntries<KLConfigurationExportMode> getEntries() {
      return $ENTRIES;
   }
}
