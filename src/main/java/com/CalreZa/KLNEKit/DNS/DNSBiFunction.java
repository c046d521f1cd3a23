/*
 * Two-argument callback taking a byte array and an Error. Kind 0 gives them to
 * KLDNSManager.onUpstreamResponse with the stored value as a String. Any other kind gives them to
 * KLDoHUtils.completeWithCopy with the stored value as a Function2.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSBiFunction implements functions.Function2 {
    // Selects which body invoke() runs.
    public final int kind;
    public final Object value;

    public DNSBiFunction(int kind, Object obj) {
        this.kind = kind;
        this.value = obj;
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Object obj3 = this.value;
        switch (i) {
            case 0:
                return KLDNSManager.onUpstreamResponse((String) obj3, (byte[]) obj, (Error) obj2);
            default:
                return KLDoHUtils.completeWithCopy((functions.Function2) obj3, (byte[]) obj, (Error) obj2);
        }
    }
}
