/*
 * Carries one float and defers one of three calls that take it, two in KLDNSManager and one in
 * KLTUNManager, with kind choosing the call when invoke() runs.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;

import di.a_2;

public final class FloatTaskDispatch implements a_2 {
    // Selects which call invoke() makes.
    public final int kind;
    public final float value;

    public FloatTaskDispatch(float value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.onSecondPassedTask(this.value);
            case 1:
                return KLDNSManager.checkLocalRequestsPerSecond(this.value);
            // Kind 2 and any other value go to the tunnel check.
            default:
                return KLTUNManager.checkTunnelTimeout(this.value);
        }
    }
}
