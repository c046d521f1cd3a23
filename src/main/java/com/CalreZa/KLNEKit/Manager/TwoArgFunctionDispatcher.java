/*
 * Two-argument adapter taking a name and an object of its own interface type; kind 0 forwards them
 * to KLPolicyManager.adaptByName and any other kind to adaptByNameFallback.
 */
package com.CalreZa.KLNEKit.Manager;

import di.e_2;

public final class TwoArgFunctionDispatcher implements e_2 {
    public final int kind;

    public TwoArgFunctionDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        switch (this.kind) {
            case 0: {
                return KLPolicyManager.adaptByName((String)object, (e_2)object2);
            }
        }
        return KLPolicyManager.adaptByNameFallback((String)object, (e_2)object2);
    }
}
