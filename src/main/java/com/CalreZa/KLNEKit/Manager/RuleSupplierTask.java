/*
 * Holds one of two calls in a shared layout of four object slots and a long: enqueueing a rule-set
 * refresh, or sending a datagram on a QUIC socket. The caller chooses kind and must fill the slots
 * with the types that branch casts them to.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Thunk;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket;

import transport.SendChannel;
import tuples.Pair2;

public final class RuleSupplierTask implements Thunk {
    public final int kind;
    public final Object first, second, third, fourth;
    public final long value;

    public RuleSupplierTask(Object first, long value, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.value = value;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public Object invoke() {
        // Kind 0 needs the manager, a Pair2, a KLRule and a String. Any other kind needs the
        // socket, a SendChannel, the bytes and an Integer. value is passed second in both cases.
        switch (kind) {
            case 0: return KLRuleSetManager.enqueueRefreshTask((KLRuleSetManager) first, value,
                (Pair2) second, (KLRule) third, (String) fourth);
            default: return KLKwikQUICSocket.runDatagramSend((KLKwikQUICSocket) first, value,
                (SendChannel) second, (byte[]) third, (Integer) fourth);
        }
    }
}
