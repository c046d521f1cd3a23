/*
 * Holds one target object. When invoked, it casts the target to the type expected by the handler
 * for its kind and returns that handler's result. Kinds 0 through 8 cover relay hop and relay
 * naming, WireGuard teardown, round-watch runs for fallback, load-balance and URL-test groups, and
 * creation of configured Shadowsocks, Tailscale and Trojan objects.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

// No-argument callback; kind selects which lambda body runs.
public final class AdapterFactoryThunk implements ci.a_2 {
    public final int kind;
    public final Object target;

    public AdapterFactoryThunk(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Object obj = this.target;
        // Any kind above 7 falls through to the URL-test nudge. An out-of-range kind therefore
        // does not fail the switch, but it fails the cast if the target is a different type.
        switch (i) {
            case 0:
                return KLRelayAdapterFactory.KLRelayHopAdapterFactory.hopName((KLRelayAdapterFactory.KLRelayHopAdapterFactory) obj);
            case 1:
                return KLWireGuardAdapterFactory.teardownResources((KLWireGuardAdapterFactory.TeardownResources) obj);
            case 2:
                return KLFallbackAdapterFactory.runRoundWatch((KLFallbackAdapterFactory) obj);
            case 3:
                return KLLoadBalanceAdapterFactory.forwardWatchRoundNobodyDrives((KLLoadBalanceAdapterFactory) obj);
            case 4:
                return KLRelayAdapterFactory.relayName((KLRelayAdapterFactory) obj);
            case 5:
                return KLSSAdapterFactory.newEgressConfiguredSocket((KLSSAdapterFactory) obj);
            case 6:
                return KLTailscaleAdapterFactory.createConfiguredEngine((KLTailscaleAdapterFactory) obj);
            case 7:
                return KLTrojanAdapterFactory.newConfiguredSocket((KLTrojanAdapterFactory) obj);
            default:
                return KLURLTestAdapterFactory.nudgeRoundWatch((KLURLTestAdapterFactory) obj);
        }
    }
}
