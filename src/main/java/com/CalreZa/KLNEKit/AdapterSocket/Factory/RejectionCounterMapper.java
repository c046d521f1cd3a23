package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public final class RejectionCounterMapper implements KLAdapterTestTunnelCompletion {
    public final int kind;
    public final Object target;

    public RejectionCounterMapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // The kind picks who receives the tunnel result; anything unknown goes to the group probe.
    @Override
    public final void complete(KLAdapterTestTunnelResult result) {
        switch (this.kind) {
            case 0: {
                KLPolicyTester.Run.onTunnelComplete((KLPolicyTester.Run)this.target, result);
                return;
            }
        }
        KLGroupHTTPSProbe.onTunnelComplete((KLGroupHTTPSProbe)this.target, result);
    }
}
