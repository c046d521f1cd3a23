/*
 * Lists the VMess encryption choices, each with an int security code read through getSecurity().
 * The codes do not follow declaration order: None carries 5, and no entry uses 2.
 */
package com.CalreZa.KLNEKit.AdapterSocket.VMess;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLVMessEncryptMethod {
    Auto(0),
    AES128CFB(1),
    None(5),
    AES128GCM(3),
    CHACHA20POLY1305(4);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final int security;

    KLVMessEncryptMethod(int security) {
        this.security = security;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final int getSecurity() {
        return this.security;
    }
}
