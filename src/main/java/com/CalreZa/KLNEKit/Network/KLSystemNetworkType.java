/*
 * Classifies the system's network link and gives each kind a numeric rank, so two links can be
 * compared by number.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLSystemNetworkType {

    Unknown,
    Loopback,
    WiredEthernet,
    Cellular,
    WiFi;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    /** 网络类型的优先级：有线 > WiFi > 蜂窝 > 其他。 */
    public final int getRank() {
        // Example: WiredEthernet ranks 3 and WiFi ranks 2, so comparing ranks picks the wired
        // link. Unknown and Loopback tie at 0.
        switch (this) {
            case Unknown:
            case Loopback:
                return 0;
            case Cellular:
                return 1;
            case WiFi:
                return 2;
            case WiredEthernet:
                return 3;
            // Every constant is handled above, but Java requires this path; any constant not
            // listed would rank 0 here.
            default:
                return 0;
        }
    }
}
