/*
 * Four removal reasons with no data of their own; getEntries returns them as a Kotlin EnumEntries
 * list in declaration order, so reordering the constants shifts their ordinals.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLUDPFlowRemovalReason {
    IdleTimeout,
    CapacityEviction,
    StoreReset,
    Explicit;

    public static EnumEntries<KLUDPFlowRemovalReason> getEntries() {
        return KLUDPFlowRemovalReason.$ENTRIES;
    }

    private static final EnumEntries<KLUDPFlowRemovalReason> $ENTRIES = EnumEntriesKt.enumEntries(KLUDPFlowRemovalReason.values());
}
