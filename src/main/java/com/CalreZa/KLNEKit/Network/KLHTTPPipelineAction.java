/*
 * Step results for an HTTP pipeline: continue, return, reject or abort. The entries list is built
 * once.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLHTTPPipelineAction {
    Continue,
    Return,
    Reject,
    Abort;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
