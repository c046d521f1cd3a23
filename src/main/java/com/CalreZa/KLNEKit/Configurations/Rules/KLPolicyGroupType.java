/*
 * Enum of policy group kinds such as Select, URLTest, Fallback, LoadBalance and Relay, with
 * Unknown first at ordinal 0.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLPolicyGroupType {
    Unknown, Select, URLTest, Fallback, SSID, External, LoadBalance, Relay;

    private static final EnumEntries<KLPolicyGroupType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLPolicyGroupType> getEntries() {
        return $ENTRIES;
    }
}
