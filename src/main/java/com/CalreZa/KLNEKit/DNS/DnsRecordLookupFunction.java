/*
 * Binds two record types and an AnimatedContentCallback so a caller holding only a name string can
 * run KLDNSManager.lookupRecord with them.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.AnimatedContentCallback;
import ci.Function1;

public final class DnsRecordLookupFunction implements Function1 {
    public final KLDNSRecordType data;
    public final AnimatedContentCallback key;
    public final KLDNSRecordType value;

    public DnsRecordLookupFunction(KLDNSRecordType data, AnimatedContentCallback key, KLDNSRecordType value) {
        this.data = data;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object invoke(Object object) {
        // The argument must be a String or null; any other object throws ClassCastException here.
        return KLDNSManager.lookupRecord(this.data, this.key, this.value, (String)object);
    }
}
