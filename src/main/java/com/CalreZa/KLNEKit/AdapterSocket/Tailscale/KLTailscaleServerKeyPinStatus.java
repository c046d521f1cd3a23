/*
 * Server key pin status values Invalid, Recorded, Unchanged, Changed and PersistenceFailed;
 * getEntries returns them in that order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleServerKeyPinStatus {
    Invalid,
    Recorded,
    Unchanged,
    Changed,
    PersistenceFailed;

    private static final EnumEntries<KLTailscaleServerKeyPinStatus> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleServerKeyPinStatus() {
    }

    public static EnumEntries<KLTailscaleServerKeyPinStatus> getEntries() {
        return $ENTRIES;
    }
}
