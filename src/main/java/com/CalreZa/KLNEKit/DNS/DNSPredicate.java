/*
 * Predicate that defers each test to a KLDNSManager routine along with a stored Function1. Kind 0
 * and any value outside 0 to 2 cast the function to FloatDispatchFunction, while kinds 1 and 2
 * cast it to KLDNSDispatchFunction. The tested object is passed through uncast.
 */
package com.CalreZa.KLNEKit.DNS;

import java.util.function.Predicate;

public final class DNSPredicate implements Predicate {
    // Selects which body test() runs.
    public final int kind;
    public final functions.Function1 function;

    public DNSPredicate(functions.Function1 function1, int kind) {
        this.kind = kind;
        this.function = function1;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        int i = this.kind;
        // The cast happens on every call, so a function of the wrong type is caught only when test
        // runs, as ClassCastException.
        functions.Function1 function1 = this.function;
        switch (i) {
            case 0:
                return KLDNSManager.testFloatDispatch1((com.CalreZa.KLNEKit.AdapterSocket.Factory.FloatDispatchFunction) function1, obj);
            case 1:
                return KLDNSManager.testDnsDispatch1((KLDNSDispatchFunction) function1, obj);
            case 2:
                return KLDNSManager.testDnsDispatch2((KLDNSDispatchFunction) function1, obj);
            default:
                return KLDNSManager.testFloatDispatch2((com.CalreZa.KLNEKit.AdapterSocket.Factory.FloatDispatchFunction) function1, obj);
        }
    }
}
