package com.CalreZa.KLNEKit.Configurations.Import;

import app.util2.z6_2;

public enum KLYAMLLimits {
   Import(10000, 67108864),
   ProviderPayload(200, 4194304);

   private final int codePointLimit;
   private final int maxAliasesForCollections;
   private static final vh.a_2 $ENTRIES;

   /**
    * Arguments go aliases first, then code points. Import allows 10000 aliases and 67108864 code
    * points (64 Mi); ProviderPayload allows 200 and 4194304 (4 Mi).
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
      $ENTRIES = z6_2.a(values());
   }

   public static vh.a_2 getEntries() {
      return $ENTRIES;
   }
}
