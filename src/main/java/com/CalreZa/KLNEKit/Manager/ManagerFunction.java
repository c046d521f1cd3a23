/*
 * Packs two captured objects and a kind into one single-argument callback. Kind 0 matches a rule
 * against a string, kind 1 runs a provider conversion, and any other kind loads a local cache
 * entry from a file.
 */
package com.CalreZa.KLNEKit.Manager;

import androidx.lifecycle.u0_2;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;

import java.io.File;

import ci.c_2;

public final class ManagerFunction implements c_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The parameters come as first, kind, second, which is not the field order. Each cast in
     * invoke throws if first or second does not fit the kind chosen.
     */
    public ManagerFunction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return KLRuleManager.matchRule((KLRule) this.first, (String) this.second, (KLRuleManager.MatchState) obj);
            case 1:
                return KLRuleSetManager.runProviderConversion((u0_2) this.first, (KLRuleSetManager) this.second, (c_2) obj);
            default:
                return KLRuleSetManager.loadLocalCacheEntry((KLRuleSetManager) this.first, (String) this.second, (File) obj);
        }
    }
}
