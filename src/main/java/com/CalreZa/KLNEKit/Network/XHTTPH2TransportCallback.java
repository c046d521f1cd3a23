/*
 * Receives a success flag and an exception as a Function2 and passes both, along with the stored
 * KLXHTTPH2Transport, to one of two static handlers.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function2;

public final class XHTTPH2TransportCallback implements Function2 {
    public final int selector;
    public final KLXHTTPH2Transport transport;

    // selector picks which captured lambda body invoke() runs.
    public XHTTPH2TransportCallback(KLXHTTPH2Transport transport, int selector) {
        this.selector = selector;
        this.transport = transport;
    }

    @Override
    public Object invoke(Object arg1, Object arg2) {
        // A null arg1 throws NullPointerException on unboxing, and a non-Boolean throws
        // ClassCastException; arg2 may be null, because casting null succeeds.
        boolean success = (Boolean) arg1;
        Exception error = (Exception) arg2;
        KLXHTTPH2Transport target = transport;
        switch (selector) {
            case 0:
                return KLXHTTPH2Transport.c(target, success, error);
            default:
                return KLXHTTPH2Transport.b(target, success, error);
        }
    }
}
