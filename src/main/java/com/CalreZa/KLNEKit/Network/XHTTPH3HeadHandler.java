/*
 * Implements the HTTP/3 stream head callback by passing the status code and header map to one of
 * two static KLXHTTPH3Transport methods.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3StreamHeadHandler;

import java.util.Map;

public final class XHTTPH3HeadHandler implements KLHTTP3StreamHeadHandler {
    public final int selector;

    // selector picks which lambda body onHead() runs.
    public XHTTPH3HeadHandler(int selector) {
        this.selector = selector;
    }

    @Override
    public void onHead(int status, Map headers) {
        // Nothing but the selector is stored, so every instance with the same selector behaves
        // alike; any selector other than 0 takes the second method.
        switch (selector) {
            case 0:
                KLXHTTPH3Transport.k(status, headers);
                return;
            default:
                KLXHTTPH3Transport.l(status, headers);
        }
    }
}
