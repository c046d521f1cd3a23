/*
 * Four-argument adapter that reorders its inputs for KLPolicyManager.createSocketAdapter, moving
 * the fourth argument to the front and casting the third to Integer.
 */
package com.CalreZa.KLNEKit.Manager;

import di.e_2;

public final class PolicyQuadFunction implements di.g_2 {
    public PolicyQuadFunction() {
    }

    @Override
    public final Object invoke(Object object, Object object2, Object object3, Object object4) {
        return KLPolicyManager.createSocketAdapter((e_2)object4, (String)object, (String)object2, (Integer)object3);
    }
}
