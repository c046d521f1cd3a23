/*
 * Defers delivery of a byte payload, together with an index and a size. Kind 0 delivers to a
 * KLTailscaleLwIPRuntime connection, and any other kind delivers to a KLLwIPContextRuntime lease.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime;

/* Deferred data delivery to a connection or lease; returns the handler's int result. */
public final class LeaseSupplier implements di.a_2 {
    public final Object first;
    public final Object second;
    public final int index;
    public final int size;
    public final byte[] payload;
    public final int kind;

    /**
     * runtimeOwner becomes first and owner2 becomes second. Their types must match the kind,
     * because invoke casts them without checks.
     */
    public LeaseSupplier(Object runtimeOwner, Object owner2, int index, int size, byte[] payload, int kind) {
        this.kind = kind;
        this.first = runtimeOwner;
        this.second = owner2;
        this.index = index;
        this.size = size;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;

        switch (kind) {
            case 0:
                KLTailscaleLwIPRuntime owner = (KLTailscaleLwIPRuntime)this.first;
                KLTailscaleLwIPConnection owner1 = (KLTailscaleLwIPConnection)this.second;
                return KLTailscaleLwIPRuntime.deliverConnectionData(owner, owner1, this.index, this.size, this.payload);
            // Every nonzero kind takes this path, and index, size and payload keep the same order
            // as in kind 0.
            default:
                KLLwIPContextRuntime owner2 = (KLLwIPContextRuntime)this.first;
                KLLwIPContextRuntime.Lease owner3 = (KLLwIPContextRuntime.Lease)this.second;
                return KLLwIPContextRuntime.deliverLeaseData(owner2, owner3, this.index, this.size, this.payload);
        }
    }
}
