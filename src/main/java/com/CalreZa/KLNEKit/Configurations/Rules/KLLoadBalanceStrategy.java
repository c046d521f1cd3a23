/*
 * Enum of three load balancing strategies, round robin, consistent hashing and sticky sessions,
 * with entries shared through getEntries.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLLoadBalanceStrategy {
    RoundRobin, ConsistentHashing, StickySessions;

    private static final EnumEntries<KLLoadBalanceStrategy> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLLoadBalanceStrategy> getEntries() {
        return $ENTRIES;
    }
}
