/*
 * Wraps an int, a selector and a one-argument callback so the work can run later with no
 * arguments. Kind 0 hands both to KLTailscaleMagicSock.createRegionTransport and returns its
 * result, and any other kind boxes the int and passes it to the callback.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

// No-argument task that feeds a captured int to a captured callback; kind selects the action.
public final class TailscaleConsumerTask implements ci.a_2 {
    public final int kind;
    public final c_2 callback;
    public final int value;

    public TailscaleConsumerTask(int value, int kind, c_2 callback) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return KLTailscaleMagicSock.createRegionTransport(callback, value);
            case 1:
                // Kind 1 and every other non-zero kind act the same: the int is boxed to an
                // Integer first, and the callback's own return value is discarded.
                Integer code = value;
                callback.invoke(code);
                return nh.x_2.a;
            default:
                Integer level = value;
                callback.invoke(level);
                return nh.x_2.a;
        }
    }
}
