/*
 * No-argument task with no captured data: its kind alone selects which static producer runs. Kind
 * 0 calls KLPolicyDNSTLSRequest.deferredValue, and kinds 1 to 23 call deferredValue1 to
 * deferredValue23 by matching number. Every other value runs deferredValue24. Nothing is cached
 * here, so each invoke calls the producer again.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;

    /**
     * Any int is accepted. For example, kind 7 later runs deferredValue7, while 24, 99 or -1 all
     * fall to the default branch and run deferredValue24.
     */
    public DNSSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // This is the only branch that goes through the nested KLPolicyDNSTLSRequest type
                // rather than KLDNSManager itself.
                return KLDNSManager.KLPolicyDNSTLSRequest.deferredValue();
            case 1:
                return KLDNSManager.deferredValue1();
            case 2:
                return KLDNSManager.deferredValue2();
            case 3:
                return KLDNSManager.deferredValue3();
            case 4:
                return KLDNSManager.deferredValue4();
            case 5:
                return KLDNSManager.deferredValue5();
            case 6:
                return KLDNSManager.deferredValue6();
            case 7:
                return KLDNSManager.deferredValue7();
            case 8:
                return KLDNSManager.deferredValue8();
            case 9:
                return KLDNSManager.deferredValue9();
            case 10:
                return KLDNSManager.deferredValue10();
            case 11:
                return KLDNSManager.deferredValue11();
            case 12:
                return KLDNSManager.deferredValue12();
            case 13:
                return KLDNSManager.deferredValue13();
            case 14:
                return KLDNSManager.deferredValue14();
            case 15:
                return KLDNSManager.deferredValue15();
            case 16:
                return KLDNSManager.deferredValue16();
            case 17:
                return KLDNSManager.deferredValue17();
            case 18:
                return KLDNSManager.deferredValue18();
            case 19:
                return KLDNSManager.deferredValue19();
            case 20:
                return KLDNSManager.deferredValue20();
            case 21:
                return KLDNSManager.deferredValue21();
            case 22:
                return KLDNSManager.deferredValue22();
            case 23:
                return KLDNSManager.deferredValue23();
            default:
                return KLDNSManager.deferredValue24();
        }
    }
}
