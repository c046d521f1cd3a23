/*
 * No-argument task holding one AnimatedContentCallback and a kind. Kinds 0 to 3 call groupTask1 to
 * groupTask4 on KLDNSManager with the callback, and any other value, including negatives, calls
 * groupTask5.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSManagerSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    /**
     * The same object goes to whichever task runs; this class neither copies nor changes it.
     */
    public final functions.AnimatedContentCallback group;

    public DNSManagerSupplier(int kind, functions.AnimatedContentCallback group) {
        this.kind = kind;
        this.group = group;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.groupTask1(this.group);
            case 1:
                return KLDNSManager.groupTask2(this.group);
            case 2:
                return KLDNSManager.groupTask3(this.group);
            case 3:
                return KLDNSManager.groupTask4(this.group);
            default:
                return KLDNSManager.groupTask5(this.group);
        }
    }
}
