/*
 * Binds one connect session into a one-argument function. Kind selects one of seven KLRuleManager
 * calls, and each call receives the session first and the argument second.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Network.KLConnectSession;

public final class RuleMatchDispatcher implements Function1 {
    public final int kind;
    public final KLConnectSession session;

    public RuleMatchDispatcher(int kind, KLConnectSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public Object invoke(Object it) {
        KLConnectSession s = session;
        // Kinds 0, 1, 3, 4 and 5 take a MatchState argument, while kind 2 and any kind above 5
        // take a KLRule. The kind must therefore match what the caller will pass, or the cast
        // throws.
        switch (kind) {
            case 0: return KLRuleManager.matchesState(s, (KLRuleManager.MatchState) it);
            case 1: return KLRuleManager.acceptsState(s, (KLRuleManager.MatchState) it);
            case 2: return KLRuleManager.matchesRule(s, (KLRule) it);
            case 3: return KLRuleManager.continuesState(s, (KLRuleManager.MatchState) it);
            case 4: return KLRuleManager.filtersState(s, (KLRuleManager.MatchState) it);
            case 5: return KLRuleManager.updatesState(s, (KLRuleManager.MatchState) it);
            default: return KLRuleManager.acceptsRule(s, (KLRule) it);
        }
    }
}
