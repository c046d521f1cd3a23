/*
 * Wraps two unrelated one-argument lambdas. One checks whether a probe belongs to a captured set;
 * the other handles a resolved server string for an HTTPS factory.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import java.util.Set;

// One-argument callback; kind selects which lambda body runs.
public final class ProbeMapper implements ci.c_2 {
    public final int kind;
    public final Object target;

    public ProbeMapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 requires target to be a Set and the argument a probe. Any other kind treats the
        // argument as a String.
        switch (this.kind) {
            case 0:
                return KLGroupHTTPSProbe.Companion.containsProbe((Set) this.target, (KLGroupHTTPSProbe) obj);
            default:
                return KLHTTPSAdapterFactory.onServerResolved((KLHTTPSAdapterFactory) this.target, (String) obj);
        }
    }
}
