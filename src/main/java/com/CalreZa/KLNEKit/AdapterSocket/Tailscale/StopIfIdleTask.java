/*
 * Holds one deferred call as a Function0: kind 0 schedules a stop-if-idle for a runtime and its
 * context state, kind 1 hands a byte[] frame to a Function1, and any other kind starts an engine
 * with transfer options.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.Function0;
import ci.Function1;

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;

public final class StopIfIdleTask
implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Arguments come as (first, kind, second); the casts in invoke() fix what first and second
     * must be for each kind.
     */
    public StopIfIdleTask(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // The kind picks which captured call runs; anything unknown starts the engine for a probe.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1: {
                return KLTailscaleDERPClient.deliverFrame((Function1)this.first, (byte[])this.second);
            }
            case 0: {
                return KLTailscaleLwIPRuntime.invokeScheduleStopIfIdle((KLTailscaleLwIPRuntime)this.first, (KLTailscaleLwIPRuntime.ContextState)this.second);
            }
        }
        return KLTailscaleEngine.Companion.startEngineForProbe((KLTailscaleEngine)this.first, (KLPolicyTransferOptions)this.second);
    }
}
