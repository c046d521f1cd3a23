/*
 * Enum of selector kinds SSID, BSSID, InterfaceType and Router, with Unknown placed last rather
 * than first.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLSSIDSelectorKind {
    SSID, BSSID, InterfaceType, Router, Unknown;

    private static final EnumEntries<KLSSIDSelectorKind> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLSSIDSelectorKind> getEntries() {
        return $ENTRIES;
    }
}
