/*
 * Binds a holder and a provider snapshot to one of three KLRuleSetManager provider routines,
 * passing the invoke argument through as their third parameter. Kind 0 selects loadProviderRules,
 * 1 refreshProviderRules and any other value reloadProviderRules, each receiving holder, snapshot
 * and argument in that order.
 */
package com.CalreZa.KLNEKit.Manager;

import app.ui.w0_2;

public final class ProviderRuleSetFunction implements di.c_2 {
    public final int kind;
    public final w0_2 holder;
    public final KLRuleSetManager.ProviderSnapshot snapshot;

    public ProviderRuleSetFunction(w0_2 holder, KLRuleSetManager.ProviderSnapshot snapshot, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.snapshot = snapshot;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return KLRuleSetManager.loadProviderRules(this.holder, this.snapshot, (di.c_2)object);
            }
            case 1: {
                return KLRuleSetManager.refreshProviderRules(this.holder, this.snapshot, (di.c_2)object);
            }
        }
        return KLRuleSetManager.reloadProviderRules(this.holder, this.snapshot, (di.c_2)object);
    }
}
