/*
 * Captures one engine in a no-argument callback. It returns the result of a readiness check for
 * kind 0, one control-connection step for kind 1, or a default DERP transport created for the
 * engine for any other kind.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

// No-argument callback bound to an engine; kind selects the target method.
public final class TailscaleEngineSupplier implements ci.a_2 {
    public final int kind;
    public final KLTailscaleEngine engine;

    public TailscaleEngineSupplier(KLTailscaleEngine engine, int kindMarker) {
        this.kind = kindMarker;
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        KLTailscaleEngine engine = this.engine;
        switch (kind) {
            case 0:
                return KLTailscaleEngine.checkMagicSockReady(engine);
            case 1:
                return KLTailscaleEngine.runControlConnectionStep(engine);
            default:
                return KLTailscaleProductionDependencies.createDefaultDERPTransport(engine);
        }
    }
}
