/*
 * Checked exception whose message is the refusal text built from the given reason.
 */
package com.CalreZa.KLNEKit.Configurations;

public final class KLPolicyParseException extends Exception {
   public KLPolicyParseException(String reason) {
      super(KLPolicyKt.kLPolicyRefusalReason(reason));
   }
}
