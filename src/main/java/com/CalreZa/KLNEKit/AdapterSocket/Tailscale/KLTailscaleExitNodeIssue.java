/*
 * Exit-node problems the code can report: no matching node, a missing default route, or no live
 * peer; getEntries lists them in that order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleExitNodeIssue {
    NoMatchingNode,
    MissingDefaultRoute,
    NoLivePeer;

    private static final EnumEntries<KLTailscaleExitNodeIssue> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleExitNodeIssue() {
    }

    public static EnumEntries<KLTailscaleExitNodeIssue> getEntries() {
        return $ENTRIES;
    }
}
