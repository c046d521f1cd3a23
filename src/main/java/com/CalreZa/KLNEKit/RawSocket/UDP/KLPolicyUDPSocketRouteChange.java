package com.CalreZa.KLNEKit.RawSocket.UDP;

/**
 * Action to apply when the system default interface changes.
 */
public enum KLPolicyUDPSocketRouteChange {
    Keep,
    Rebind;

    /**
     * Built once from values(), so getEntries always returns the same object.
     */
    private static final kotlin.enums.EnumEntries<KLPolicyUDPSocketRouteChange> ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<KLPolicyUDPSocketRouteChange> getEntries() {
        return ENTRIES;
    }
}
