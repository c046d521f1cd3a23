/*
 * Stores two objects and two ints and, on invoke, casts them for one of five handlers chosen by
 * kind. The handlers cover lwIP connection and lease callbacks, address-family probing, HTTP/2
 * stream opening and lwIP output. Kinds 2 and 4 have their own constructors that fix the kind and
 * put each object in the slot invoke reads. The general constructor leaves matching kind to object
 * types to the caller.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth;
import com.CalreZa.KLNEKit.Network.KLHTTP2LinkUser;
import com.CalreZa.KLNEKit.Network.KLXHTTPH2Link;
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime;
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime$outputCallback$1;

import di.c_2;

import java.util.HashMap;

/* Deferred call with two objects and two ints; kind selects the handler. */
public final class ContextSupplier implements di.a_2 {
    public final Object first;
    public final Object second;
    public final int value;
    public final int extra;
    public final int kind;


    /**
     * General form, used for kinds 0, 1 and 3.
     */
    public ContextSupplier(int value, int extra, int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Fixes kind 2: first holds the link user and second holds the header map for openStream.
     */
    public ContextSupplier(KLHTTP2LinkUser user, int value, int extra, HashMap headers) {
        this.kind = 2;
        this.first = user;
        this.value = value;
        this.extra = extra;
        this.second = headers;
    }

    /**
     * Fixes kind 4: second holds the bytes, and invoke passes value before them and extra after
     * them.
     */
    public ContextSupplier(KLLwIPContextRuntime runtime, int value, byte[] data, int extra) {
        this.kind = 4;
        this.first = runtime;
        this.value = value;
        this.second = data;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLTailscaleLwIPRuntime.handleConnectionCallback((KLTailscaleLwIPRuntime)this.first, (KLTailscaleLwIPConnection)this.second, value, extra);
            case 1:
                // Kind 1 reads first as a one-argument function and second as a String.
                return KLAddressFamilyHealth.probeAndReport((c_2)this.first, (String)this.second, this.value, this.extra);
            case 2:
                return KLXHTTPH2Link.openStream((KLHTTP2LinkUser)this.first, this.value, this.extra, (HashMap)this.second);
            case 3:
                return KLLwIPContextRuntime.handleLeaseCallback((KLLwIPContextRuntime)this.first, (KLLwIPContextRuntime.Lease)this.second, this.value, this.extra);
            // Reached by kind 4 and by any value above 4 or below 0.
            default:
                return KLLwIPContextRuntime$outputCallback$1.emitOutput((KLLwIPContextRuntime)this.first, this.value, (byte[])this.second, this.extra);
        }
    }
}
