/*
 * Runnable that holds one of two calls until it runs: delivering a rule-set result to
 * KLRuleSetManager, or making one connection attempt of an address race. Both constructors fill
 * the same generic slots with different values, and kind records which layout was used so run
 * casts the slots back to the right types.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.Network.KLURLSessionAddressRace;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object first, second, third;
    public final int intValue;
    public final long longValue;

    /**
     * Kind 0 layout: first holds the weak reference, second the host, third the rule, intValue the
     * status code and longValue the timestamp.
     */
    public DeferredTask(WeakReference ref, String host,
                        KLRule rule, int statusCode, long timestamp) {
        this.kind = 0;
        this.first = ref;
        this.second = host;
        this.third = rule;
        this.intValue = statusCode;
        this.longValue = timestamp;
    }

    /**
     * Kind 1 layout: longValue holds the timeout, first the address, second the race, third the
     * socket and intValue the port.
     */
    public DeferredTask(long timeout, InetAddress addr, KLURLSessionAddressRace race,
                        Socket socket, int port) {
        this.kind = 1;
        this.longValue = timeout;
        this.first = addr;
        this.second = race;
        this.third = socket;
        this.intValue = port;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: KLRuleSetManager.handleRuleResult((WeakReference) first, (String) second, (KLRule) third, intValue, longValue);
                break;
            default: KLURLSessionAddressRace.connectAddress(longValue, (InetAddress) first, (KLURLSessionAddressRace) second, (Socket) third, intValue);
                break;
        }
    }
}
