/*
 * Pairs a KLMonoH2Carrier with a KLMonoExchange as a Function0 whose body is one of three
 * KLMonoH2Carrier static calls. The two constructors take carrier and exchange in opposite orders,
 * so check which one a call site uses.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;

public final class MonoH2CarrierCallable implements Function0 {
    public final int selector;
    public final KLMonoExchange exchange;
    public final KLMonoH2Carrier carrier;

    // Shortcut for the lambda body with selector 2.
    public MonoH2CarrierCallable(KLMonoExchange exchange, KLMonoH2Carrier carrier) {
        this.selector = 2;
        this.exchange = exchange;
        this.carrier = carrier;
    }

    // selector picks which captured lambda body invoke() runs.
    public MonoH2CarrierCallable(KLMonoH2Carrier carrier, KLMonoExchange exchange, int selector) {
        this.selector = selector;
        this.carrier = carrier;
        this.exchange = exchange;
    }

    @Override
    public Object invoke() {
        Object result;
        switch (selector) {
            case 0:
                // Every branch passes exchange first and carrier second, the reverse of the
                // three-argument constructor's order.
                result = KLMonoH2Carrier.b(exchange, carrier);
                break;
            case 1:
                result = KLMonoH2Carrier.e(exchange, carrier);
                break;
            // Selector 2, and any value other than 0 and 1, runs this call.
            default:
                result = KLMonoH2Carrier.g(exchange, carrier);
                break;
        }
        return result;
    }
}
