/*
 * Adapts one of three KLRuleManager checks to a single-argument invoke, carrying a
 * KLConnectSession and a boolean captured at construction. Kind 0 calls matchGeoIp on a
 * MatchState, 1 calls ruleMatchesWithResolve on a KLRule, and any other value calls
 * ruleMatchesWithoutResolve on a KLRule.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Network.KLConnectSession;

public final class ConnectRuleFunction implements di.c_2 {
    public final int kind;
    public final KLConnectSession session;
    public final boolean flag;

    public ConnectRuleFunction(boolean flag, KLConnectSession session, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.session = session;
    }

    /**
     * This form always selects kind 0, the matchGeoIp call.
     */
    public ConnectRuleFunction(KLConnectSession session, boolean flag) {
        this.kind = 0;
        this.session = session;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object object) {
        // The argument is cast to the type the kind expects, so a mismatched kind and argument
        // fails with ClassCastException.
        switch (this.kind) {
            case 0: {
                return KLRuleManager.matchGeoIp(this.session, this.flag, (KLRuleManager.MatchState)object);
            }
            case 1: {
                return KLRuleManager.ruleMatchesWithResolve(this.flag, this.session, (KLRule)object);
            }
        }
        return KLRuleManager.ruleMatchesWithoutResolve(this.flag, this.session, (KLRule)object);
    }
}
