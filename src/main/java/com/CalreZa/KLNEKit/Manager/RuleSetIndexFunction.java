/*
 * Curries a KLRuleSetIndex, a key and a result list into a one-argument call taking a
 * LookupConnection. Kind 0 uses collectDomainCandidatesFor and any other kind
 * collectAddressCandidatesFor; the same ArrayList reference goes to every call, so any change the
 * callee makes to it is visible to whoever created this instance.
 */
package com.CalreZa.KLNEKit.Manager;

import java.util.ArrayList;

public final class RuleSetIndexFunction implements di.c_2 {
    public final int kind;
    public final KLRuleSetIndex index;
    public final String key;
    public final ArrayList results;

    public RuleSetIndexFunction(KLRuleSetIndex index, String key, ArrayList results, int kind) {
        this.kind = kind;
        this.index = index;
        this.key = key;
        this.results = results;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return KLRuleSetIndex.collectDomainCandidatesFor(this.index, this.key, this.results, (KLRuleSetIndex.LookupConnection)object);
            }
        }
        return KLRuleSetIndex.collectAddressCandidatesFor(this.index, this.key, this.results, (KLRuleSetIndex.LookupConnection)object);
    }
}
