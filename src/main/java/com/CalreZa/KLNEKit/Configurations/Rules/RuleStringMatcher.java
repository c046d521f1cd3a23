/*
 * Binds a KLRule and a selector into one Function1 from String to Boolean, so a single class can
 * serve three string tests on the same rule; invoke returns the chosen helper's answer.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.jvm.functions.Function1;

// Selects one of several string predicates of a rule by index.
public final class RuleStringMatcher implements Function1<String, Boolean> {
    public final int selector;
    public final KLRule rule;

    public RuleStringMatcher(KLRule rule, int selector) {
        this.selector = selector;
        this.rule = rule;
    }

    @Override
    public Boolean invoke(String value) {
        // Selectors other than 0 and 1 fall to regexMatches.
        switch (selector) {
            case 0:
                return KLRule.matchesDomainOrSubdomain(rule, value);
            case 1:
                return KLRule.containsContent(rule, value);
            case 2:
            default:
                return KLRule.regexMatches(rule, value);
        }
    }
}
