/*
 * No-argument a_2 callback that builds an object for the engine on demand: kind 0 calls
 * createState, kind 1 calls createStatus, and any other kind asks
 * KLTailscaleProductionDependencies.createDependency using the engine.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public final class EngineSupplier
implements di.a_2 {
    public final int kind;
    public final KLTailscaleEngine engine;

    public EngineSupplier(KLTailscaleEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return KLTailscaleProductionDependencies.createDependency(this.engine);
            }
            case 1: {
                return KLTailscaleEngine.createStatus(this.engine);
            }
            case 0: 
        }
        return KLTailscaleEngine.createState(this.engine);
    }
}
