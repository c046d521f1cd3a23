/*
 * Holds one float and defers a single call on it, chosen by mode: a latency or ratio description
 * in KLDNSManager, or KLTUNManager.handleSecondPassed.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;

import ci.Thunk;

public final class DnsFloatTask implements Thunk {
    // 0 and 1 for the DNS manager, any other value for the TUN manager.
    public final int mode;
    public final float get;

    public DnsFloatTask(float get, int mode) {
        this.mode = mode;
        this.get = get;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLTUNManager.handleSecondPassed(this.get);
            case 0:
                return KLDNSManager.describeLatency(this.get);
            // Mode 1 breaks out and runs describeRatio after the switch.
            case 1:
                break;
        }
        return KLDNSManager.describeRatio(this.get);
    }
}
