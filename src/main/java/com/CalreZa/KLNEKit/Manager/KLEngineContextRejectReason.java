package com.CalreZa.KLNEKit.Manager;

import errors.ExhaustiveError;

import app.util2.ConvertersKt;

public enum KLEngineContextRejectReason {
    None,
    MissingConfiguration,
    UnreadableConfiguration,
    SectionInvalid,
    /**
     * A new constant also needs a description case, or getDescription throws ExhaustiveError.
     */
    GenerationRaced;  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());


    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

    /**
     * Each reason returns a stable lowercase hyphenated name; the default branch is reached only
     * by a constant without a case.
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
                throw new ExhaustiveError(false, 12);
        }
    }

}
