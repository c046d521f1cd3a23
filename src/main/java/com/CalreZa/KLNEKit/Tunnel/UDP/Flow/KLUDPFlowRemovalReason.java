package com.CalreZa.KLNEKit.Tunnel.UDP.Flow;

import app.util2.ConvertersKt;

import enums.EnumEntries;

public enum KLUDPFlowRemovalReason {
    IdleTimeout,
    CapacityEviction,
    StoreReset,
    Explicit;

    public static EnumEntries getEntries() {
        EnumEntries enumEntries = KLUDPFlowRemovalReason.$ENTRIES;
        return enumEntries;
    }

    /**
     * Built once from values(), so getEntries always returns the same shared list in declaration
     * order.
     */
    private static final EnumEntries $ENTRIES = ConvertersKt.wrapEntries(KLUDPFlowRemovalReason.values());
}
