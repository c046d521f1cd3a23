/*
 * Holds a rule-set index, a lookup value and a candidate list, and runs one of two KLRuleSetIndex
 * collection routines when invoked with a LookupConnection. Kind 0 collects domain candidates, and
 * any other kind collects address candidates. The same three captured values go to every call.
 */
package com.CalreZa.KLNEKit.Manager;

import java.util.ArrayList;

import ci.c_2;

public final class IndexLookupFunction implements c_2 {
    public final int kind;
    public final KLRuleSetIndex index;
    public final String value;
    public final ArrayList candidates;

    public IndexLookupFunction(KLRuleSetIndex index, String value, ArrayList candidates, int kind) {
        this.kind = kind;
        this.index = index;
        this.value = value;
        this.candidates = candidates;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ArrayList arrayList = this.candidates;
                // The argument must be a LookupConnection, or this cast throws ClassCastException.
                // The default branch has the same requirement.
                KLRuleSetIndex.LookupConnection lookupConnection = (KLRuleSetIndex.LookupConnection) obj;
                return KLRuleSetIndex.collectDomainCandidatesFor(this.index, this.value, arrayList, lookupConnection);
            default:
                ArrayList arrayList2 = this.candidates;
                KLRuleSetIndex.LookupConnection lookupConnection2 = (KLRuleSetIndex.LookupConnection) obj;
                return KLRuleSetIndex.collectAddressCandidatesFor(this.index, this.value, arrayList2, lookupConnection2);
        }
    }
}
