/*
 * Defers a rule-set call on a KLRuleSetManager for one id and name. Kind 0 calls
 * loadRuleSetVersion, 1 removeRuleSetVersion and any other kind verifyRuleSetVersion, each with
 * the manager, id and name captured at construction, so the three operations share one supplier
 * type.
 */
package com.CalreZa.KLNEKit.Manager;

public final class RuleSetSupplier implements di.a_2 {
    public final int kind;
    public final KLRuleSetManager manager;
    public final long id;
    public final String name;

    public RuleSetSupplier(KLRuleSetManager manager, long id, String name, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.id = id;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLRuleSetManager.loadRuleSetVersion(this.manager, this.id, this.name);
            }
            case 1: {
                return KLRuleSetManager.removeRuleSetVersion(this.manager, this.id, this.name);
            }
        }
        return KLRuleSetManager.verifyRuleSetVersion(this.manager, this.id, this.name);
    }
}
