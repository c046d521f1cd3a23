/*
 * Lets one Function0 class stand for ten different calls, each given the stored target object as
 * its only argument. The selector and target are fixed at construction, and invoke() returns the
 * callee's result unchanged.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;

public final class ArgumentCallable implements Function0 {
    public final int selector;
    public final Object target;

    // selector picks which captured lambda body invoke() runs; target is cast to its type.
    public ArgumentCallable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return KLAddressFamilyHealth.a((Function0) target);
            case 1: return KLMonoH1Carrier.d((KLMonoH1Carrier) target);
            case 2: return KLMonoH2Carrier.d((KLMonoH2Carrier) target);
            case 3: return KLREALITYTLSSocket.a((KLREALITYTLSSocket) target);
            case 4: return KLShadowTLSSocket.a((KLShadowTLSSocket) target);
            case 5: return KLXHTTPConnection.c((KLXHTTPConnection) target);
            // Case 6 casts target to KLHTTP2LinkUser, not to KLXHTTPH2Link, whose static method
            // receives it.
            case 6: return KLXHTTPH2Link.k((KLHTTP2LinkUser) target);
            case 7: return KLXHTTPSocket.a((KLXHTTPSocket) target);
            case 8: return KLXHTTPUploader.a((KLXHTTPUploader) target);
            // Any selector outside 0 to 8 lands here, so target must then be a KLuTLSSocket or the
            // cast throws ClassCastException.
            default: return KLuTLSSocket.e((KLuTLSSocket) target);
        }
    }
}
