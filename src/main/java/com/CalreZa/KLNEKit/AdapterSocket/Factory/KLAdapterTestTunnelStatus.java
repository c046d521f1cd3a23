/*
 * Lists the stages an adapter test tunnel can report, running from Idle through adapter and TLS
 * connection and requesting to Completed, Failed or Cancelled. The entries list is built once from
 * values().
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public enum KLAdapterTestTunnelStatus {
    Idle,
    ConnectingAdapter,
    ConnectingTLS,
    Requesting,
    Completed,
    Failed,
    Cancelled;

    private static final kotlin.enums.EnumEntries<KLAdapterTestTunnelStatus> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<KLAdapterTestTunnelStatus> getEntries() {
        return $ENTRIES;
    }
}
