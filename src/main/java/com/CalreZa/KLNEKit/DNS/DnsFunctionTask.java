/*
 * Maps one argument to a result through a call picked by data: modes 0 to 4 pass it to
 * KLDNSManager formatters or a syslib lookup description, while 5 and any other value take a
 * Throwable and go to KLDoHUtils.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.Function1;

public final class DnsFunctionTask implements Function1 {
    // Selects which call receives the argument.
    public final int data;

    public DnsFunctionTask(int data) {
        this.data = data;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.data) {
            default:
                return KLDoHUtils.messageOf((Throwable)object);
            case 0:
                return KLDNSManager.describeSyslibLookup((KLDNSManager.KLSyslibLookup)object);
            case 1:
                return KLDNSManager.formatServer((String)object);
            case 2:
                return KLDNSManager.formatDomain((String)object);
            case 3:
                return KLDNSManager.formatHost((String)object);
            case 4:
                return KLDNSManager.formatAddress((String)object);
            // Mode 5 breaks out and passes the throwable to causeOf; unlisted values use messageOf
            // instead.
            case 5:
                break;
        }
        return KLDoHUtils.causeOf((Throwable)object);
    }
}
