/*
 * Callback bound to one pooled connection that returns a KLConnectionPoolManager description of
 * it: mode 0 uses describeConnection, mode 1 describeReuse, and any other mode describeRelease.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import callbacks.Thunk;

public final class PoolConnectionSupplier implements Thunk {
    public final KLPooledConnection connection;
    public final int mode;

    public PoolConnectionSupplier(KLPooledConnection kLPooledConnection, int mode) {
        this.mode = mode;
        this.connection = kLPooledConnection;
    }

    @Override
    public final Object invoke() {
        // Any value other than 0 and 1, including negatives, selects describeRelease.
        switch (this.mode) {
            case 0:
                return KLConnectionPoolManager.describeConnection(this.connection);
            case 1:
                return KLConnectionPoolManager.describeReuse(this.connection);
            default:
                return KLConnectionPoolManager.describeRelease(this.connection);
        }
    }
}
