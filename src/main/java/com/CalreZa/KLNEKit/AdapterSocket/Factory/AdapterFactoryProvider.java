/*
 * Delays creation of a transport socket for a captured factory until invoke is called. Kind 0 uses
 * the HTTPS builder and any other kind uses the Trojan builder.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

// No-argument callback building a socket for the captured factory; kind selects the builder.
public final class AdapterFactoryProvider implements ci.a_2 {
    public final int kind;
    public final KLAdapterFactory factory;

    public AdapterFactoryProvider(KLAdapterFactory factory, int kind) {
        this.kind = kind;
        this.factory = factory;
    }

    @Override
    public final Object invoke() {
        Object socket;
        // The factory is passed to both builders without a cast, so the kind the caller picks
        // decides which builder sees it.
        switch (this.kind) {
            case 0:
                socket = KLHTTPSAdapterFactory.createTransportSocket(this.factory);
                return socket;
            default:
                return KLTrojanAdapterFactory.createTransportSocket(this.factory);
        }
    }
}
