package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import app.util2.z6_2;

/**
 * Declaration order fixes ordinal() and the order returned by getEntries().
 */
public enum KLAdapterTestTunnelStatus {
    Idle,
    ConnectingAdapter,
    ConnectingTLS,
    Requesting,
    Completed,
    Failed,
    Cancelled;

    private static final vh.a_2 $ENTRIES = z6_2.a(values());

    public static vh.a_2 getEntries() {
        return $ENTRIES;
    }
}
