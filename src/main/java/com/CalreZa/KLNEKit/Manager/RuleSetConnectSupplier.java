/*
 * Captures an owner, a long id and three further objects so a call can run later without
 * arguments. Kind 0 passes them to KLRuleSetManager.applyRuleSetEntry as a manager, id, oh.i,
 * KLRule and String; any other kind passes them to KLKwikQUICSocket.sendDatagram as a socket, id,
 * xm.f_2, byte array and Integer.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket;

public final class RuleSetConnectSupplier implements di.a_2 {
    public final int kind;
    public final Object owner;
    public final long id;
    public final Object first;
    public final Object second;
    public final Object third;

    public RuleSetConnectSupplier(Object owner, long id, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLRuleSetManager.applyRuleSetEntry((KLRuleSetManager)this.owner, this.id, (oh.i)this.first, (KLRule)this.second, (String)this.third);
            }
        }
        return KLKwikQUICSocket.sendDatagram((KLKwikQUICSocket)this.owner, this.id, (xm.f_2)this.first, (byte[])this.second, (Integer)this.third);
    }
}
