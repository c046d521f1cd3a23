/*
 * Holds a carrier and an exchange together, so any of four KLMonoH1Carrier static calls on that
 * pair can be stored and run as a Function0.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;

public final class MonoH1CarrierCallable implements Function0 {
    public final int selector;
    public final KLMonoH1Carrier carrier;
    /**
     * Both fields go to every branch, carrier first and exchange second.
     */
    public final KLMonoExchange exchange;

    // selector picks which captured lambda body invoke() runs.
    public MonoH1CarrierCallable(KLMonoH1Carrier carrier, KLMonoExchange exchange, int selector) {
        this.selector = selector;
        this.carrier = carrier;
        this.exchange = exchange;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0:
                return KLMonoH1Carrier.g(carrier, exchange);
            case 1:
                return KLMonoH1Carrier.b(carrier, exchange);
            case 2:
                return KLMonoH1Carrier.a(carrier, exchange);
            // Selectors outside 0 to 2 fall through to this call.
            default:
                return KLMonoH1Carrier.f(carrier, exchange);
        }
    }
}
