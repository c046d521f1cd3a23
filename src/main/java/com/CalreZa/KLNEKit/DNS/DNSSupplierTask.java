/*
 * No-argument task that hands an AnimatedContentCallback, a List and a name string to one of three
 * KLDNSManager routines. It calls groupListTask1 for kind 0, groupListTask2 for kind 1 and
 * groupListTask3 for any other kind.
 */
package com.CalreZa.KLNEKit.DNS;

import java.util.List;

public final class DNSSupplierTask implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    public final functions.AnimatedContentCallback group;
    /**
     * The list is passed by reference, so changes made to it after construction are seen when
     * invoke runs.
     */
    public final List list;
    public final String name;

    public DNSSupplierTask(functions.AnimatedContentCallback group, List list, String name, int kind) {
        this.kind = kind;
        this.group = group;
        this.list = list;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.groupListTask1(this.group, this.list, this.name);
            case 1:
                return KLDNSManager.groupListTask2(this.group, this.list, this.name);
            default:
                return KLDNSManager.groupListTask3(this.group, this.list, this.name);
        }
    }
}
