/*
 * Engine lifecycle values Idle, Starting, Running and Failed; getEntries returns them in
 * declaration order from a list built once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleEngineState {
    Idle,
    Starting,
    Running,
    Failed;

    private static final EnumEntries<KLTailscaleEngineState> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleEngineState() {
    }

    public static EnumEntries<KLTailscaleEngineState> getEntries() {
        return $ENTRIES;
    }
}
