/*
 * Runnable carrying two long values; when run, it passes them to the KLOfflineGuard grace-period
 * close for kind 0, or to the KLPolicyManager proxy-provider refresh notice for any other kind.
 */
package com.CalreZa.KLNEKit.Manager;

public final class LongPairRunnable implements Runnable {
    public final int kind;
    public final long first;
    public final long second;

    public LongPairRunnable(long first, long second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: KLOfflineGuard.closeOutageAfterGrace(first, second); break;
            default: KLPolicyManager.notifyProxyProvidersRefreshed(first, second); break;
        }
    }
}
