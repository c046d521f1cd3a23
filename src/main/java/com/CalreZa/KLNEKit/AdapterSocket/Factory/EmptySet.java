/*
 * Packs one deferred call into a Runnable: run() switches on kind to pick a static helper and
 * casts target to that helper's parameter type, so a target whose type does not fit the chosen
 * kind fails with ClassCastException only when run() executes.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public final class EmptySet implements Runnable {
    public final int kind;
    public final Object target;

    public EmptySet(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // The kind picks which captured call runs; anything unknown starts the group probe.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                KLPolicyTester.Run.performRun((KLPolicyTester.Run)this.target);
                return;
            }
            case 1: {
                KLGroupHTTPSProbe.closeTunnel((KLAdapterTestTunnel)this.target);
                return;
            }
        }
        KLGroupHTTPSProbe.Companion.startProbe((KLGroupHTTPSProbe)this.target);
    }
}
