/*
 * Lists the reasons an engine context can be rejected, with None meaning no rejection. Each reason
 * maps to a lowercase, hyphenated description.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLEngineContextRejectReason {
    None,
    MissingConfiguration,
    UnreadableConfiguration,
    SectionInvalid,
    /**
     * A new constant also needs a description case, or getDescription throws NoWhenBranchMatchedException.
     */
    GenerationRaced;  private static final EnumEntries<KLEngineContextRejectReason> $ENTRIES = EnumEntriesKt.enumEntries(values());


    /**
     * $ENTRIES is built once from values(), so getEntries lists the constants in declaration
     * order.
     */
    public static EnumEntries<KLEngineContextRejectReason> getEntries() {
        return $ENTRIES;
    }

    /**
     * Each description is the constant name in lowercase with hyphens between words, e.g.
     * MissingConfiguration gives missing-configuration and None gives none.
     */
    public final String getDescription() {
        switch (this) {
            case None:
                return "none";
            case MissingConfiguration:
                return "missing-configuration";
            case UnreadableConfiguration:
                return "unreadable-configuration";
            case SectionInvalid:
                return "section-invalid";
            case GenerationRaced:
                return "generation-raced";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

}
