/*
 * Adapts KLTunnelManager.filterHeldSocket to a one-argument function: each call casts its argument
 * to HeldProxySocket and passes it along with the flag and socket list captured at construction.
 */
package com.CalreZa.KLNEKit.Tunnel;

import java.util.ArrayList;

public final class HeldSocketFilter implements functions.Function1 {
    @Override
    public final Object invoke(Object o) {
        KLTunnelManager.HeldProxySocket heldProxySocket = (KLTunnelManager.HeldProxySocket) o;
        return KLTunnelManager.filterHeldSocket(this.flag, this.sockets, heldProxySocket);
    }

    /**
     * The list is stored by reference, so changes made to it after construction are seen by later
     * calls.
     */
    public HeldSocketFilter(ArrayList sockets, boolean flag) {
        this.flag = flag;
        this.sockets = sockets;
    }

    public final boolean flag;
    public final ArrayList sockets;
}
