/*
 * Four path states for a peer, declared in order from Unknown through Derp and Probing to Direct.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscalePeerPathState {
    Unknown,
    Derp,
    Probing,
    Direct;

    private static final EnumEntries<KLTailscalePeerPathState> $ENTRIES;

    static {
        // The list is built once from values(), so each getEntries call returns the same list.
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscalePeerPathState() {
    }

    public static EnumEntries<KLTailscalePeerPathState> getEntries() {
        return $ENTRIES;
    }
}
