/*
 * Adapts five KLConfigImporter helpers to a one-argument callback that receives a path string.
 * Each instance keeps the very list objects passed to its constructor, plus a name. Every call
 * therefore hands the same two lists to the helper, so whatever the helpers add builds up across
 * calls. Kinds 0 to 3 pick specific helpers; higher kinds call noteIgnoredOutbound.
 */
package com.CalreZa.KLNEKit.Configurations.Import;

import java.util.List;

// Hands a path to one of several importer callbacks, chosen by kind.
public final class ConfigImportHandler implements ci.c_2 {
   public final List firstList;
   public final List secondList;
   public final String name;
   public final int kind;

   public ConfigImportHandler(final List firstList, final List secondList, final String name, final int kind) {
      this.kind = kind;
      this.firstList = firstList;
      this.secondList = secondList;
      this.name = name;
   }

   @Override
   public final Object invoke(final Object path) {
      // The path is cast to String, so a non-string argument throws ClassCastException. The
      // helper's return value is passed back unchanged.
      switch (this.kind) {
         case 0:
            return KLConfigImporter.noteIgnoredRouteRules(this.firstList, this.secondList, this.name, (String) path);
         case 1:
            return KLConfigImporter.noteIgnoredDomainKeyword(this.firstList, this.secondList, this.name, (String) path);
         case 2:
            return KLConfigImporter.recordSkippedEntry(this.firstList, this.secondList, this.name, (String) path);
         case 3:
            return KLConfigImporter.noteUnsupportedRule(this.firstList, this.secondList, this.name, (String) path);
         default:
            return KLConfigImporter.noteIgnoredOutbound(this.firstList, this.secondList, this.name, (String) path);
      }
   }
}
