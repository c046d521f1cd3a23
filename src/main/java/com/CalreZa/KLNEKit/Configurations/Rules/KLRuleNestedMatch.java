/*
 * Singleton holding one shared resolver in a volatile static field, so a value set on one thread
 * is visible to others; it stays null until set.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

public final class KLRuleNestedMatch {
    public static final KLRuleNestedMatch INSTANCE = new KLRuleNestedMatch();

    public static volatile KLRuleNestedMatchResolver resolver;

    private KLRuleNestedMatch() {}

    public final KLRuleNestedMatchResolver getResolver() {
        return resolver;
    }

    public final void setResolver(KLRuleNestedMatchResolver resolverFn) {
        resolver = resolverFn;
    }
}
