/*
 * Pairs each YAML parsing context with two caps: an alias limit for collections and a code-point
 * limit. Import allows 10000 aliases and 67108864 code points (64 Mi). ProviderPayload allows 200
 * aliases and 4194304 code points (4 Mi).
 */
package com.CalreZa.KLNEKit.Configurations.Import;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLYAMLLimits {
   Import(10000, 67108864),
   ProviderPayload(200, 4194304);

   private final int codePointLimit;
   private final int maxAliasesForCollections;
   private static final EnumEntries<KLYAMLLimits> $ENTRIES;

   /**
    * Constructor parameters take the alias limit first, the reverse of the field order. So
    * Import(10000, 67108864) means 10000 aliases and 67108864 code points.
    */
   private KLYAMLLimits(final int maxAliasesForCollections, final int codePointLimit) {
      this.maxAliasesForCollections = maxAliasesForCollections;
      this.codePointLimit = codePointLimit;
   }

   public final int getCodePointLimit() {
      return this.codePointLimit;
   }

   public final int getMaxAliasesForCollections() {
      return this.maxAliasesForCollections;
   }

   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
   }

   public static EnumEntries<KLYAMLLimits> getEntries() {
      return $ENTRIES;
   }
}
