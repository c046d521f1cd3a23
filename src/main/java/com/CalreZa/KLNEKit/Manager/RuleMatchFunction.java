/*
 * Binds a KLConnectSession to one of seven KLRuleManager checks chosen by kind. Kinds 0, 1, 3, 4
 * and 5 take a MatchState and call the domain, domain-suffix, domain-keyword, IP-CIDR and process
 * matchers; kind 2 and every other kind take a KLRule and call ruleAppliesToSession or
 * ruleMatchesSession.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Network.KLConnectSession;

public final class RuleMatchFunction implements di.c_2 {
    public final int kind;
    public final KLConnectSession session;

    public RuleMatchFunction(KLConnectSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object invoke(Object object) {
        // Kind numbers are not grouped by argument type, so the MatchState or KLRule passed in
        // must agree with the kind the caller picked.
        switch (this.kind) {
            case 0: {
                return KLRuleManager.matchDomain(this.session, (KLRuleManager.MatchState)object);
            }
            case 1: {
                return KLRuleManager.matchDomainSuffix(this.session, (KLRuleManager.MatchState)object);
            }
            case 2: {
                return KLRuleManager.ruleAppliesToSession(this.session, (KLRule)object);
            }
            case 3: {
                return KLRuleManager.matchDomainKeyword(this.session, (KLRuleManager.MatchState)object);
            }
            case 4: {
                return KLRuleManager.matchIpCidr(this.session, (KLRuleManager.MatchState)object);
            }
            case 5: {
                return KLRuleManager.matchProcess(this.session, (KLRuleManager.MatchState)object);
            }
        }
        return KLRuleManager.ruleMatchesSession(this.session, (KLRule)object);
    }
}
