/*
 * Stateless two-argument function that starts a download of the given string with a completion
 * callback: test content for kind 0, proxy content for any other kind.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function2;

public final class StringPairFunction implements Function2 {
    public final int kind;

    public StringPairFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object a, Object completion) {
        switch (kind) {
            case 0: return KLPolicyManager.downloadTestContent((String) a, (Function2) completion);
            default: return KLPolicyManager.downloadProxyContent((String) a, (Function2) completion);
        }
    }
}
