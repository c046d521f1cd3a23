/*
 * Binds a KLMonoExchange into a one-argument function. The argument is cast to a
 * KLMonoH1Pool.Waiter or to a KLMonoExchangeDelegate, depending on selector.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function1;

public final class MonoExchangeFunction implements Function1 {
    public final int selector;
    public final KLMonoExchange exchange;

    // selector picks which captured lambda body invoke() runs.
    public MonoExchangeFunction(KLMonoExchange exchange, int selector) {
        this.selector = selector;
        this.exchange = exchange;
    }

    @Override
    public Object invoke(Object arg0) {
        switch (selector) {
            case 0: return KLMonoH1Pool.h(exchange, (KLMonoH1Pool.Waiter) arg0);
            // Every selector except 0 expects a KLMonoExchangeDelegate; any other type throws
            // ClassCastException.
            default: return KLMonoExchange.b(exchange, (KLMonoExchangeDelegate) arg0);
        }
    }
}
