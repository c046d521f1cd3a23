/*
 * Each invoke reads the KLUDPFlowStore again, so it returns the store's state at call time rather
 * than at construction.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow;

import functions.Thunk;

// Reads one value from the flow store, chosen by kind.
public final class FlowStoreSupplier implements Thunk {
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return this.store.getEpochValue();
            }
            case 1: {
                return this.store.nextIdleExpirySeconds();
            }
            case 2: {
                return this.store.getCount();
            }
            // Kind 3 and any other value outside 0 to 2 return store.snapshot().
            default: {
                return this.store.snapshot();
            }
        }
    }

    /**
     * The store is kept by reference; a null store fails with NullPointerException only when
     * invoke runs.
     */
    public FlowStoreSupplier(KLUDPFlowStore store, int kind) {
        this.kind = kind;
        this.store = store;
    }

    public final int kind;
    public final KLUDPFlowStore store;
}
