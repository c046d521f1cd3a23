/*
 * Defines the script event name strings and a fixed set of the names listed as fired.
 */
package com.CalreZa.KLNEKit.JavaScript;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class KLSJSEventManagerKt {

    public static final String KLSJSEventNameEngineStarted = "engine-started";
    public static final String KLSJSEventNameNetworkChanged = "network-changed";
    public static final String KLSJSEventNameProfileReloaded = "profile-reloaded";
    /**
     * The literal engine-started equals KLSJSEventNameEngineStarted, so the set holds three
     * distinct names in insertion order.
     */
    private static final Set<String> KLSJSFiredEventNames = SetsKt.setOf(new String[]{KLSJSEventNameNetworkChanged, "engine-started", KLSJSEventNameProfileReloaded});

    public static final Set<String> getKLSJSFiredEventNames() {
        return KLSJSFiredEventNames;
    }
}
