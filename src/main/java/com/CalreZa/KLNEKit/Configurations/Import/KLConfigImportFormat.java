/*
 * Enumerates the profile formats the importer recognises, each paired with a display label.
 * Declaration order fixes the ordinals and the order returned by getEntries, whose list is built
 * once in the static initializer.
 */
package com.CalreZa.KLNEKit.Configurations.Import;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLConfigImportFormat {
   NATIVE("Native KLNEKit profile"),
   CLASH_YAML("Clash / Mihomo YAML"),
   SINGBOX_JSON("Sing-Box JSON"),
   WIREGUARD_CONF("WireGuard / AmneziaWG wg-quick file");

   private final String label;
   private static final EnumEntries<KLConfigImportFormat> $ENTRIES;

   private KLConfigImportFormat(final String label) {
      this.label = label;
   }

   public final String getLabel() {
      return this.label;
   }

   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
   }

   public static EnumEntries<KLConfigImportFormat> getEntries() {
      return $ENTRIES;
   }
}
