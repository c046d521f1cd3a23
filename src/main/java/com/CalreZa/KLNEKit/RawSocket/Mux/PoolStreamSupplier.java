/*
 * Callback bound to a pair: mode 0 hands the whole pair to
 * KLConnectionPoolManager.describeEndpoint, mode 1 formats its first element and any other mode
 * its second element, both through ComposeUtils.format.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import callbacks.Thunk;

import tuples.Pair2;

import ui.ComposeUtils;

public final class PoolStreamSupplier implements Thunk {
    public final Pair2 holder;
    public final int mode;

    public PoolStreamSupplier(Pair2 pair, int mode) {
        this.mode = mode;
        this.holder = pair;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return KLConnectionPoolManager.describeEndpoint(this.holder);
            case 1:
                return ComposeUtils.format(this.holder.first);
            default:
                return ComposeUtils.format(this.holder.second);
        }
    }
}
