/*
 * Runs one lifecycle step on its target, picked by kind: 0 starts the engine, 1 shuts it down, 2
 * reconnects it, and any other kind finishes a probe session. The target must therefore be an
 * engine for kinds 0 to 2 and a KLTailscaleProbeSession otherwise.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public final class EngineCleanupRunnable
implements Runnable {
    public final int kind;
    public final Object target;

    public EngineCleanupRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                KLTailscaleProbeSession.finishProbe((KLTailscaleProbeSession)this.target);
                return;
            }
            case 2: {
                KLTailscaleEngine.runReconnect((KLTailscaleEngine)this.target);
                return;
            }
            case 1: {
                KLTailscaleEngine.runShutdown((KLTailscaleEngine)this.target);
                return;
            }
            case 0: 
        }
        KLTailscaleEngine.runStartup((KLTailscaleEngine)this.target);
    }
}
