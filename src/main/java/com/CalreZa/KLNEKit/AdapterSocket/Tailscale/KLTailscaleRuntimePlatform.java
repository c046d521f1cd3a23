/*
 * Operating systems the runtime distinguishes, with Other last; getEntries returns all seven in
 * declaration order from a list built once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleRuntimePlatform {
    Android,
    IOS,
    TvOS,
    MacOS,
    Linux,
    Windows,
    Other;

    private static final EnumEntries<KLTailscaleRuntimePlatform> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleRuntimePlatform() {
    }

    public static EnumEntries<KLTailscaleRuntimePlatform> getEntries() {
        return $ENTRIES;
    }
}
