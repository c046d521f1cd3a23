/*
 * Routes one callback argument, together with two captured objects, to one of nine static handlers
 * chosen by kind. Kinds 0 to 7 treat first as a further one-argument callback and second as the
 * KLAdapterFactory; they differ only in which factory class receives them. Kind 0 passes the
 * argument on as a String, and kinds 1 to 7 pass it on as a KLAdapterSocket.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket;

// One-argument callback; kind selects which lambda body runs.
public final class AdapterFactoryInvoker implements ci.c_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Here first comes before kind in the argument order, unlike most classes in this package. The
     * casts in invoke hold only if callers pair each kind with matching types; otherwise a
     * ClassCastException is thrown at invocation.
     */
    public AdapterFactoryInvoker(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return KLAdapterFactory.udpAdapterAsyncCallback((ci.c_2) this.first, (KLAdapterFactory) this.second, (String) obj);
            case 1:
                return KLBuiltinProxyAdapterFactory.invokeWithPreparedSocket((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            case 2:
                return KLFallbackAdapterFactory.relayAdapterSocket((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            case 3:
                return KLLoadBalanceAdapterFactory.forwardGetAdapterSocketAsync((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            case 4:
                return KLRandomAdapterFactory.invokePrepared((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            case 5:
                return KLSSIDAdapterFactory.deliverPreparedAdapterSocket((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            case 6:
                return KLSelectAdapterFactory.invokeBlockWithPreparedSocket((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            case 7:
                return KLURLTestAdapterFactory.prepareAndDeliverSocket((ci.c_2) this.first, (KLAdapterFactory) this.second, (KLAdapterSocket) obj);
            // Every kind outside 0 to 7 lands here. The captured pair is then read as a test
            // tunnel and a String instead of a callback and a factory.
            default:
                return KLAdapterTestTunnel.onAdapterSocketReady((KLAdapterTestTunnel) this.first, (String) this.second, (KLAdapterSocket) obj);
        }
    }
}
