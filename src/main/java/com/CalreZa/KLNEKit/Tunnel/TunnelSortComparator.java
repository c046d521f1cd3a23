/*
 * Stateless two-argument function that casts both arguments to TunnelSortKey and returns
 * KLTunnelManager.compareSortKeys's result unchanged.
 */
package com.CalreZa.KLNEKit.Tunnel;

public final class TunnelSortComparator implements functions.Function2 {
    @Override
    public final Object invoke(Object first, Object second) {
        return KLTunnelManager.compareSortKeys((KLTunnelManager.TunnelSortKey) first, (KLTunnelManager.TunnelSortKey) second);
    }
}
