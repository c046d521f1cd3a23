/*
 * Enum of five keys, Type, BSSID, SSID, Router and MCCMNC, with entries exposed through the shared
 * getEntries list.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** 选择器类型。 */
public enum KLSubnetKey {
    Type, BSSID, SSID, Router, MCCMNC;

    private static final EnumEntries<KLSubnetKey> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLSubnetKey> getEntries() {
        return $ENTRIES;
    }
}
