/*
 * Forwards the single argument of invoke, after a cast chosen by kind, to one of seven static
 * calls in KLDNSManager or KLDoHUtils.
 */
package com.CalreZa.KLNEKit.DNS;

import di.c_2;

public final class LookupStringDispatch implements c_2 {
    // Selects which call invoke() makes.
    public final int kind;

    public LookupStringDispatch(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object argument) {
        // The argument type must match the kind: a KLSyslibLookup for 0, a String for 1 to 4, and
        // a Throwable for 5 and above, otherwise the cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                return KLDNSManager.queryDNSWithSystem2((KLDNSManager.KLSyslibLookup) argument);
            case 1:
                return KLDNSManager.readSystemDNSServerEntry((String) argument);
            case 2:
                return KLDNSManager.normalizeResolverServices((String) argument);
            case 3:
                return KLDNSManager.normalizedResolverServices2((String) argument);
            case 4:
                return KLDNSManager.normalizeResolverService((String) argument);
            case 5:
                return KLDoHUtils.toDoHError((Throwable) argument);
            default:
                return KLDoHUtils.describeDoHError((Throwable) argument);
        }
    }
}
