/*
 * Three-valued outcome with No, Yes and Undecided, declared in that order, so No has ordinal 0.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 评估规则的结果。
 */
public enum KLRuleVerdict {
    No, Yes, Undecided;

    private static final EnumEntries<KLRuleVerdict> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLRuleVerdict> getEntries() {
        return $ENTRIES;
    }
}
