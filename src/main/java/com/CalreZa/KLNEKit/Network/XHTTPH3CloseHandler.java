/*
 * Implements the HTTP/3 stream close callback for one stored KLXHTTPH3Transport, passing it and
 * the close error to one of two static methods chosen by selector.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3StreamCloseHandler;

public final class XHTTPH3CloseHandler implements KLHTTP3StreamCloseHandler {
    public final int selector;
    public final KLXHTTPH3Transport transport;

    // selector picks which captured lambda body onClose() runs.
    public XHTTPH3CloseHandler(KLXHTTPH3Transport transport, int selector) {
        this.selector = selector;
        this.transport = transport;
    }

    @Override
    public void onClose(Exception error) {
        // The error is passed on as given, with no null check.
        KLXHTTPH3Transport target = transport;
        switch (selector) {
            case 0:
                KLXHTTPH3Transport.h(target, error);
                return;
            default:
                KLXHTTPH3Transport.g(target, error);
        }
    }
}
