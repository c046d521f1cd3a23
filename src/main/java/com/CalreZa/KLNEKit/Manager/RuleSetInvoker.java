/*
 * Packs a KLRuleSetManager, a long and a string into a no-argument function that later calls one
 * of three KLRuleSetManager helpers, chosen by variant.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.jvm.functions.Function0;

public final class RuleSetInvoker implements Function0 {
    public final int variant;
    public final KLRuleSetManager manager;
    /**
     * Captured at construction and passed unchanged to whichever helper runs.
     */
    public final long value;
    public final String text;

    public RuleSetInvoker(KLRuleSetManager manager, long value, String text, int variant) {
        this.variant = variant;
        this.manager = manager;
        this.value = value;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        // Variant 0 calls the onRuleSetReady helper, 1 the releaseUpdatingRule helper, and every
        // other value, not only 2, the releaseProcessingRule helper; each gets the same three
        // captured values.
        switch (this.variant) {
            case 0: {
                KLRuleSetManager ruleSetManager = this.manager;
                long ruleValue = this.value;
                String ruleText = this.text;
                return KLRuleSetManager.onRuleSetReady$lambda$2(ruleSetManager, ruleValue, ruleText);
            }
            case 1: {
                KLRuleSetManager ruleSetManager = this.manager;
                long ruleValue = this.value;
                String ruleText = this.text;
                return KLRuleSetManager.releaseUpdatingRule$lambda$7(ruleSetManager, ruleValue, ruleText);
            }
            default: {
                KLRuleSetManager ruleSetManager = this.manager;
                long ruleValue = this.value;
                String ruleText = this.text;
                return KLRuleSetManager.releaseProcessingRule$lambda$3(ruleSetManager, ruleValue, ruleText);
            }
        }
    }
}
