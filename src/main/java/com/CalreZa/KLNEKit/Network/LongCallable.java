/*
 * Holds a long in a Function0 and passes it to one of four static calls, on the address-family
 * health, connection pool, TUN and tunnel managers, chosen by selector.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager;
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager;

public final class LongCallable implements Function0 {
    public final int selector;
    public final long value;

    // selector picks which captured lambda body invoke() runs.
    public LongCallable(long value, int selector) {
        // The constructor takes value first and selector second, the reverse of ArgumentCallable's
        // order.
        this.selector = selector;
        this.value = value;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0:
                return KLAddressFamilyHealth.l(value);
            case 1:
                return KLConnectionPoolManager.o(value);
            case 2:
                return KLTUNManager.v(value);
            // Any selector other than 0, 1 or 2 lands here.
            default:
                return KLTunnelManager.e(value);
        }
    }
}
