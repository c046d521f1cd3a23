/*
 * Binds a connect session and a boolean flag into a one-argument function that forwards each
 * argument to a KLRuleManager check chosen by kind.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Network.KLConnectSession;

public final class ConnectSessionRuleFunction implements Function1 {
    public final int kind;
    public final KLConnectSession session;
    public final boolean flag;

    /**
     * The two-argument form is always kind 0, the MatchState check; the three-argument form takes
     * kind explicitly and puts flag first.
     */
    public ConnectSessionRuleFunction(KLConnectSession session, boolean flag) {
        this.kind = 0;
        this.session = session;
        this.flag = flag;
    }

    public ConnectSessionRuleFunction(boolean flag, KLConnectSession session, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.session = session;
    }

    @Override
    public Object invoke(Object it) {
        // Kind 0 casts the argument to MatchState, while kind 1 and any other kind cast it to
        // KLRule, so the caller must pair kind with the argument type it will pass.
        switch (kind) {
            case 0: return KLRuleManager.matchesStateWithFlag(session, flag, (KLRuleManager.MatchState) it);
            case 1: return KLRuleManager.matchesRuleWithFlag(flag, session, (KLRule) it);
            default: return KLRuleManager.acceptsRuleWithFlag(flag, session, (KLRule) it);
        }
    }
}
