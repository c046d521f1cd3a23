/*
 * Ways a map stream can end: Stopped, Closed, Failed or WatchdogExpired; getEntries lists them in
 * that order, built once at class load.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleMapStreamResult {
    Stopped,
    Closed,
    Failed,
    WatchdogExpired;

    private static final EnumEntries<KLTailscaleMapStreamResult> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleMapStreamResult() {
    }

    public static EnumEntries<KLTailscaleMapStreamResult> getEntries() {
        return $ENTRIES;
    }
}
