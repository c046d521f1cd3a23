/*
 * Captures one nullable string and, when invoked, derives a value from it chosen by kind. Kind 0
 * restores redacted configuration content, and kinds 1 to 4 hand the string to detector, report
 * and pool-manager routines. Kinds 5 to 11 pass the string, or a value derived from it, to
 * u0.b_2.u. Any other kind returns the captured string unchanged, even when it is null.
 */
package com.CalreZa.KLNEKit.Configurations;

import app.editor.BodyTypeList;
import app.editor.RuleEditorDraft;

import com.CalreZa.KLNEKit.Manager.KLPathBlackholeDetector;
import com.CalreZa.KLNEKit.Manager.KLReportManager;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager;

import ki.n_2;

// Produces a value from the captured string, chosen by kind.
public final class LazyConfigValue implements ci.a_2 {
   public final String value;
   public final int kind;

   public LazyConfigValue(final String value, final int kind) {
      this.kind = kind;
      this.value = value;
   }

   @Override
   public final Object invoke() {
      String current;
      Object result;
      switch (this.kind) {
         case 0:
            current = this.value;
            result = KLConfiguration.restoreRedactedContent(current);
            break;
         case 1:
            result = KLPathBlackholeDetector.noteOutboundConnectFailureTask$lambda$1(this.value);
            break;
         case 2:
            current = this.value;
            result = KLReportManager.recordUDPFailure$lambda$13$lambda$6(current);
            break;
         case 3:
            current = this.value;
            result = KLReportManager.clearConfigFailures$lambda$0(current);
            break;
         case 4:
            current = this.value;
            result = KLConnectionPoolManager.acquireStreamForEndpoint$lambda$2(current);
            break;
         case 5:
            current = this.value;
            result = u0.b_2.u(current);
            break;
         // The rule type falls back to DOMAIN-SUFFIX unless it appears in
         // RuleEditorDraft.ruleTypes. For example, a listed value stays as it is, while an
         // unlisted "FOO" or a null both become "DOMAIN-SUFFIX".
         case 6: {
            String ruleType = this.value;
            if (ruleType != null) {
               if (!RuleEditorDraft.ruleTypes.contains(ruleType)) {
                  ruleType = null;
               }
               // This check only catches the null set just above when the non-null input was not a
               // listed rule type.
               if (ruleType == null) {
                  ruleType = "DOMAIN-SUFFIX";
               }
            } else {
               ruleType = "DOMAIN-SUFFIX";
            }

            result = u0.b_2.u(ruleType);
            break;
         }
         case 7:
            current = this.value;
            // Cases 7 and 11 turn a null into an empty string, while cases 5 and 8 pass a null
            // through as it is.
            result = u0.b_2.u(current == null ? "" : current);
            break;
         case 8:
            current = this.value;
            result = u0.b_2.u(current);
            break;
         case 9: {
            String option = this.value;
            String version;
            // If the value is null, or substringAfterPrefix returns null, the result is the empty
            // string.
            if (option != null) {
               version = BodyTypeList.substringAfterPrefix(option, "udp-over-tcp-version");
            } else {
               version = null;
            }

            result = u0.b_2.u(version == null ? "" : version);
            break;
         }
         case 10:
            current = this.value;
            // A null value short-circuits to false without calling n_2.A.
            result = u0.b_2.u(current != null && n_2.A(current, "interrupt-exist-connections=true", true));
            break;
         case 11:
            current = this.value;
            result = u0.b_2.u(current == null ? "" : current);
            break;
         default:
            result = this.value;
      }

      return result;
   }
}
