package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLIPv6EgressState {
    Healthy("healthy"),
    Confirming("confirming"),
    Degraded("degraded");

    private static final a_2 ENTRIES = z6_2.a(values());

    /**
     * payloadName is the lowercase string; it differs in case from name(), so the two cannot
     * substitute for each other.
     */
    private final String payloadName;

    KLIPv6EgressState(String payloadName) {
        this.payloadName = payloadName;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }

    public final String getPayloadName() {
        return this.payloadName;
    }
}
