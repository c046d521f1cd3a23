package com.CalreZa.KLNEKit.RawSocket.UDP;

import app.util2.z6_2;
import vh.a_2;

/**
 * Action to apply when the system default interface changes.
 */
public enum KLPolicyUDPSocketRouteChange {
    Keep,
    Rebind;

    /**
     * Built once from values(), so getEntries always returns the same object.
     */
    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
