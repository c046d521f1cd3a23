/*
 * Enum of header rewrite operations, with Unknown declared first, so it has ordinal 0, ahead of
 * Add, Delete, Replace and ReplaceRegex.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLHeaderRewriteType {
    Unknown, Add, Delete, Replace, ReplaceRegex;

    private static final EnumEntries<KLHeaderRewriteType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLHeaderRewriteType> getEntries() {
        return $ENTRIES;
    }
}
