/*
 * IPv6 egress health states. Each carries a lowercase payload name from getPayloadName that is
 * separate from the Java constant name, so renaming a constant leaves its payload text unchanged.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLIPv6EgressState {
    Healthy("healthy"),
    Confirming("confirming"),
    Degraded("degraded");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String payloadName;

    KLIPv6EgressState(String payloadName) {
        this.payloadName = payloadName;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getPayloadName() {
        return this.payloadName;
    }
}
