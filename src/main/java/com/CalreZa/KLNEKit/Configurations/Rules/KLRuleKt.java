/*
 * Holds a single compile-time string constant, which Java callers inline into their own class
 * files.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

public final class KLRuleKt {

    public static final String KL_RULE_GEO_UNKNOWN = "UNKNOWN";
}
