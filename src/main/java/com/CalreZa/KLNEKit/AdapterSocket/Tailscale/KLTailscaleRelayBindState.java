/*
 * Five states for binding a relay, declared from Idle through BindSent and AnswerSent to Bound,
 * with Failed last.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleRelayBindState {
    Idle,
    BindSent,
    AnswerSent,
    Bound,
    Failed;

    private static final EnumEntries<KLTailscaleRelayBindState> $ENTRIES;

    static {
        // The entries list is built once from values() and shared by every getEntries call.
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleRelayBindState() {
    }

    public static EnumEntries<KLTailscaleRelayBindState> getEntries() {
        return $ENTRIES;
    }
}
