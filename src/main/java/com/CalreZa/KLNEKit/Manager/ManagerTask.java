/*
 * Wraps a KLRuleSetManager in a no-argument callback. Kind 0 clears all caches, any other kind
 * invalidates pending operations, and invoke returns that routine's result.
 */
package com.CalreZa.KLNEKit.Manager;

import ci.a_2;

public final class ManagerTask implements a_2 {
    public final int kind;
    public final KLRuleSetManager manager;

    public ManagerTask(KLRuleSetManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLRuleSetManager.cleanAllCaches(this.manager);
            default:
                return KLRuleSetManager.invalidatePendingOperationsTask(this.manager);
        }
    }
}
