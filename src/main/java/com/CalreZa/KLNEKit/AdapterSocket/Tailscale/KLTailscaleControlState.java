/*
 * Control connection steps from Idle through FetchingKey, Upgrading and Handshaking to
 * HandshakeComplete, plus Failed; getEntries returns them in that order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleControlState {
    Idle,
    FetchingKey,
    Upgrading,
    Handshaking,
    HandshakeComplete,
    Failed;

    private static final EnumEntries<KLTailscaleControlState> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleControlState() {
    }

    public static EnumEntries<KLTailscaleControlState> getEntries() {
        return $ENTRIES;
    }
}
