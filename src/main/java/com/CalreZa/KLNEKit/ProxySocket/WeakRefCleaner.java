/*
 * Runnable passing a weak reference to an idle-timeout handler: mode 0 to
 * KLHTTPProxySocket.onIdleTimeout, any other mode to KLTUNTLSMiddler.onIdleTimeout. Holding only a
 * weak reference means a pending task does not keep its referent reachable.
 */
package com.CalreZa.KLNEKit.ProxySocket;

import com.CalreZa.KLNEKit.SSL.KLTUNTLSMiddler;

import java.lang.ref.WeakReference;

public final class WeakRefCleaner implements Runnable {
    public final int mode;
    public final WeakReference ref;

    public WeakRefCleaner(WeakReference weakReference, int mode) {
        this.mode = mode;
        this.ref = weakReference;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                KLHTTPProxySocket.onIdleTimeout(this.ref);
                return;
            default:
                KLTUNTLSMiddler.onIdleTimeout(this.ref);
                return;
        }
    }
}
