/*
 * Implements the HTTP/3 stream body callback by passing each received byte array to one of two
 * static KLXHTTPH3Transport methods. No transport is stored; only the bytes are passed on.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3StreamBodyHandler;

public final class XHTTPH3BodyHandler implements KLHTTP3StreamBodyHandler {
    public final int selector;

    // selector picks which lambda body onBody() runs.
    public XHTTPH3BodyHandler(int selector) {
        this.selector = selector;
    }

    @Override
    public void onBody(byte[] body) {
        switch (selector) {
            case 0:
                KLXHTTPH3Transport.e(body);
                return;
            default:
                KLXHTTPH3Transport.m(body);
        }
    }
}
