package com.CalreZa.KLNEKit.Configurations.Import;

import app.util2.z6_2;

/**
 * Import formats, each with a fixed label returned by getLabel.
 */
public enum KLConfigImportFormat {
   NATIVE("Native KLNEKit profile"),
   CLASH_YAML("Clash / Mihomo YAML"),
   SINGBOX_JSON("Sing-Box JSON"),
   WIREGUARD_CONF("WireGuard / AmneziaWG wg-quick file");

   private final String label;
   private static final vh.a_2 $ENTRIES;

   private KLConfigImportFormat(final String label) {
      this.label = label;
   }

   public final String getLabel() {
      return this.label;
   }

   static {
      $ENTRIES = z6_2.a(values());
   }

   public static vh.a_2 getEntries() {
      return $ENTRIES;
   }
}
