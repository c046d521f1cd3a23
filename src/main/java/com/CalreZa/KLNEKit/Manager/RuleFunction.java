/*
 * Packs three single-argument calls into one class selected by kind, each using two captured
 * objects. Kind 0 calls KLRuleManager.matchRuleValue with a rule, a string and the MatchState
 * argument, 1 calls KLRuleSetManager.loadProviderSets, and any other kind calls loadRuleSetFile
 * with the File argument.
 */
package com.CalreZa.KLNEKit.Manager;

import app.ui.w0_2;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;

import java.io.File;

public final class RuleFunction implements di.c_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public RuleFunction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return KLRuleManager.matchRuleValue((KLRule)this.first, (String)this.second, (KLRuleManager.MatchState)object);
            }
            case 1: {
                return KLRuleSetManager.loadProviderSets((w0_2)this.first, (KLRuleSetManager)this.second, (di.c_2)object);
            }
        }
        return KLRuleSetManager.loadRuleSetFile((KLRuleSetManager)this.first, (String)this.second, (File)object);
    }
}
