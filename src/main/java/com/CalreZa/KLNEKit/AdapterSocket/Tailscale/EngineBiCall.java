/*
 * Two-argument e_2 callback that forwards its pair of inputs, plus a captured target, to one of
 * four static handlers picked by kind. Because target is an Object, each branch casts it: kinds 0
 * to 2 need a KLTailscaleEngine, and any other kind needs a KLTailscaleProbeSession.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.e_2;

public final class EngineBiCall
implements e_2 {
    public final int kind;
    public final Object target;

    public EngineBiCall(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object left, Object right) {
        // Kinds 0 and 2 both take a String and an engine but reach different handlers, named event
        // and named update; kind 1 takes raw bytes with a String.
        switch (this.kind) {
            default: {
                return KLTailscaleProbeSession.onEngineState((KLTailscaleProbeSession)this.target, (KLTailscaleEngineState)left, (String)right);
            }
            case 2: {
                return KLTailscaleEngine.handleNamedUpdate((KLTailscaleEngine)this.target, (String)left, (KLTailscaleEngine)right);
            }
            case 1: {
                return KLTailscaleEngine.handleData((KLTailscaleEngine)this.target, (byte[])left, (String)right);
            }
            case 0: 
        }
        return KLTailscaleEngine.handleNamedEvent((KLTailscaleEngine)this.target, (String)left, (KLTailscaleEngine)right);
    }
}
