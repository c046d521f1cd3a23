/*
 * Enum of four runtime rule regions, Front, User, Module and Configuration, with entries shared
 * through getEntries.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLRuleRuntimeRegion {
    Front, User, Module, Configuration;

    private static final EnumEntries<KLRuleRuntimeRegion> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLRuleRuntimeRegion> getEntries() {
        return $ENTRIES;
    }
}
