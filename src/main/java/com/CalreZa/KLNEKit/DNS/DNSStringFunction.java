/*
 * String mapper bound to a fixed prefix. Kinds 0 to 2 call mapWithPrefix1, 2 or 3 on KLDNSManager,
 * and any other kind calls mapWithPrefix4, always with the prefix first.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSStringFunction implements functions.Function1 {
    // Selects which body invoke() runs.
    public final int kind;
    public final String prefix;

    public DNSStringFunction(String prefix, int kind) {
        this.kind = kind;
        this.prefix = prefix;
    }

    @Override // functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        String str = this.prefix;
        // The cast comes before the switch, so a non-String argument fails whatever the kind.
        String str2 = (String) obj;
        switch (i) {
            case 0:
                return KLDNSManager.mapWithPrefix1(str, str2);
            case 1:
                return KLDNSManager.mapWithPrefix2(str, str2);
            case 2:
                return KLDNSManager.mapWithPrefix3(str, str2);
            default:
                return KLDNSManager.mapWithPrefix4(str, str2);
        }
    }
}
