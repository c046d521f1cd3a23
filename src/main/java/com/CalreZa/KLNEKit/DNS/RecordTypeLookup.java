/*
 * Binds two record types and a holder so that matchesQueryRecord can be applied to each incoming
 * name through invoke(Object). The argument is cast to String, so input that is not a String fails
 * with ClassCastException before any match runs.
 */
package com.CalreZa.KLNEKit.DNS;

import di.c_2;
import di.g_2;

public final class RecordTypeLookup implements c_2 {
    public final KLDNSRecordType requestedType;
    public final g_2 holder;
    public final KLDNSRecordType otherType;

    public RecordTypeLookup(KLDNSRecordType requestedType, g_2 holder, KLDNSRecordType otherType) {
        this.requestedType = requestedType;
        this.holder = holder;
        this.otherType = otherType;
    }

    @Override
    public final Object invoke(Object argument) {
        KLDNSRecordType otherType = this.otherType;
        String name = (String) argument;
        return KLDNSManager.matchesQueryRecord(this.requestedType, this.holder, otherType, name);
    }
}
