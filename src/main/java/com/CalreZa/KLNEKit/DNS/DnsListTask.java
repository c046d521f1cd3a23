/*
 * Defers a KLDNSManager description of one ArrayList until invoke(): mode 0 treats it as answers,
 * and every other mode, negative ones included, as servers.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.Thunk;

import java.util.ArrayList;

public final class DnsListTask implements Thunk {
    public final ArrayList value;
    public final int mode;

    public DnsListTask(int mode, ArrayList value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLDNSManager.describeServers(this.value);
            case 0:
                return KLDNSManager.describeAnswers(this.value);
        }
    }
}
