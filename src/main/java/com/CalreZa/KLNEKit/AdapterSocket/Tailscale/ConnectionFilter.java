/*
 * Builds a Map.Entry predicate bound to one connection: invoke() casts its argument to Map.Entry
 * and asks the runtime whether the entry matches that connection as flow owner (kind 0), binding
 * (kind 1) or pending entry.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.Function1;

import java.util.Map;

public final class ConnectionFilter
implements Function1 {
    public final int kind;
    public final KLTailscaleLwIPConnection connection;

    public ConnectionFilter(KLTailscaleLwIPConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

    // The kind picks which entry predicate runs for the captured connection.
    @Override
    public final Object invoke(Object object) {
        // Case order does not matter in a Java switch; every kind other than 0 and 1, negatives
        // included, reaches the pending check.
        switch (this.kind) {
            default: {
                return KLTailscaleLwIPRuntime.matchesPendingEntry(this.connection, (Map.Entry)object);
            }
            case 1: {
                return KLTailscaleLwIPRuntime.matchesBindingEntry(this.connection, (Map.Entry)object);
            }
            case 0: {
                return KLTailscaleLwIPRuntime.matchesFlowOwnerEntry(this.connection, (Map.Entry)object);
            }
        }
    }
}
