/*
 * Defers one derived value of a KLTailscaleNetmapSnapshot. Kind 0 gives the first IPv4 address,
 * kind 1 the first IPv6 address and any other kind the advertised subnet routes, each computed
 * only when invoke is called.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

/* Deferred netmap snapshot value; kind selects which value is computed. */
public final class NetmapSnapshotSupplier implements di.a_2 {
    public final KLTailscaleNetmapSnapshot snapshot;
    public final int kind;

    public NetmapSnapshotSupplier(KLTailscaleNetmapSnapshot snapshot, int kind) {
        this.kind = kind;
        this.snapshot = snapshot;
    }

    @Override // di.a_2
    public final Object invoke() {
        int res = this.kind;

        KLTailscaleNetmapSnapshot snapshot = this.snapshot;
        switch (res) {
            case 0:
                return KLTailscaleNetmapSnapshot.firstIPv4Address(snapshot);
            case 1:
                return KLTailscaleNetmapSnapshot.firstIPv6Address(snapshot);
            // Any value other than 0 or 1 collects the subnet routes.
            default:
                return KLTailscaleNetmapSnapshot.collectAdvertisedSubnetRoutes(snapshot);
        }
    }
}
