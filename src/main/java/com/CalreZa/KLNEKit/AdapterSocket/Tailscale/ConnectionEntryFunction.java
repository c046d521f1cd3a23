/*
 * Tests a map entry against one fixed connection and boxes the outcome as a Boolean, choosing by
 * kind among three KLTailscaleLwIPRuntime entry checks. FilterPredicate takes instances of this
 * class for its kinds 0 to 2.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.Map;

/* Map-entry check for a connection; kind selects which runtime check applies. */
public final class ConnectionEntryFunction implements c_2 {
    public final KLTailscaleLwIPConnection connection;
    public final int kind;

    public ConnectionEntryFunction(KLTailscaleLwIPConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

    @Override // di.c_2
    public final Object invoke(Object entry) {
        int res = this.kind;
        KLTailscaleLwIPConnection connection = this.connection;
        // The cast runs before the switch, so every kind requires a Map.Entry argument.
        Map.Entry mapEntry = (Map.Entry) entry;
        switch (res) {
            case 0:
                return Boolean.valueOf(KLTailscaleLwIPRuntime.isConnectionEntry(connection, mapEntry));
            case 1:
                return Boolean.valueOf(KLTailscaleLwIPRuntime.isStaleConnectionEntry(connection, mapEntry));
            // Kind 2 and any other value outside 0 and 1 use the idle-entry check.
            default:
                return Boolean.valueOf(KLTailscaleLwIPRuntime.isIdleConnectionEntry(connection, mapEntry));
        }
    }
}
