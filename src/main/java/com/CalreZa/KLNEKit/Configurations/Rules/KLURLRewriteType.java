/*
 * Enum of URL rewrite kinds: Header, C302, C307 and six Reject variants, with Unknown first at
 * ordinal 0.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLURLRewriteType {
    Unknown,
    Header,
    C302,
    C307,
    Reject,
    Reject200,
    RejectImg,
    RejectDict,
    RejectArray,
    RejectTinyGif;

    private static final EnumEntries<KLURLRewriteType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLURLRewriteType> getEntries() {
        return $ENTRIES;
    }
}
