/*
 * Captures one deferred call as a Function0: invoke() switches on kind and casts first and second
 * to the parameter types of the chosen static helper, returning whatever that helper returns.
 * Kinds 0 to 6 each have their own case, and every other value falls through to the TUIC upstream
 * call, so a kind paired with objects of the wrong types fails with ClassCastException only when
 * invoked.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import app.animation.DispatchThunk;

import ci.Function0;

import java.util.Collection;

public final class QuicSocketLambda implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Parameters arrive as (first, kind, second), not in field order, so callers pass kind in the
     * middle.
     */
    public QuicSocketLambda(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // The kind picks which captured call runs; anything unknown goes to the TUIC factory.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                return KLRelayAdapterFactory.KLRelayHopAdapterFactory.connectThroughHop((KLAdapterFactory)this.first, (KLRelayAdapterFactory.KLRelayHopAdapterFactory)this.second);
            case 6:
                return KLRelayAdapterFactory.connectThroughRelay((KLAdapterFactory)this.first, (KLRelayAdapterFactory)this.second);
            case 5:
                return KLHysteria2AdapterFactory.connectThroughUpstream((KLHysteria2AdapterFactory)this.first, (KLAdapterFactory)this.second);
            case 4:
                return KLAdapterFactoryPingScheduler.runDispatch((KLAdapterFactoryPingScheduler)this.first, (DispatchThunk)this.second);
            case 3:
                return KLAdapterFactoryPingScheduler.pingOne((KLAdapterFactoryPingScheduler)this.first, (KLAdapterFactory)this.second);
            case 2:
                // Kind 2 is the only case that expects a Collection as second.
                return KLAdapterFactoryPingScheduler.pingAll((KLAdapterFactoryPingScheduler)this.first, (Collection)this.second);
            case 0: {
                return KLPolicyTester.Run.deliverResult((KLPolicyTester.Run)this.first, (KLPolicyTestResult)this.second);
            }
        }
        return KLTUICAdapterFactory.connectThroughUpstream((KLTUICAdapterFactory)this.first, (KLAdapterFactory)this.second);
    }
}
