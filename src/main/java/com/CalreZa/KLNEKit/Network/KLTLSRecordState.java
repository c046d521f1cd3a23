/*
 * Lists TLS record kinds (alert, handshake, change cipher spec, application data) plus Unknown,
 * which is the ordinal-zero value.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTLSRecordState {

    Unknown,
    Alert,
    Handshake,
    ChangeCipherSpec,
    ApplicationData;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
