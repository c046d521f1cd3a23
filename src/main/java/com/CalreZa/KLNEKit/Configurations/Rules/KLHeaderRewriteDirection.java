/*
 * Two-value enum telling whether a header rewrite targets the request or the response, with its
 * entries exposed through getEntries.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLHeaderRewriteDirection {
    Request, Response;

    private static final EnumEntries<KLHeaderRewriteDirection> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLHeaderRewriteDirection> getEntries() {
        return $ENTRIES;
    }
}
