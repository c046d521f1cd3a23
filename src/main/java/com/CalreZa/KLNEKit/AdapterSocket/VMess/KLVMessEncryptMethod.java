package com.CalreZa.KLNEKit.AdapterSocket.VMess;

import app.util2.z6_2;

public enum KLVMessEncryptMethod {
    /**
     * The security codes are not the ordinals: None is 5 and no constant has 2. Store
     * getSecurity(), not ordinal().
     */
    Auto(0),
    AES128CFB(1),
    None(5),
    AES128GCM(3),
    CHACHA20POLY1305(4);

    private static final vh.a_2 entries = z6_2.a(values());
    private final int security;

    KLVMessEncryptMethod(int security) {
        this.security = security;
    }

    public static vh.a_2 getEntries() {
        return entries;
    }

    public final int getSecurity() {
        return this.security;
    }
}
