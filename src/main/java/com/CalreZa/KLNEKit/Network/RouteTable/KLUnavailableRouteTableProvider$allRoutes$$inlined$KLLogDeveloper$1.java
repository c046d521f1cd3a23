package com.CalreZa.KLNEKit.Network.RouteTable;

import callbacks.Thunk;

/**
 * Supplies the developer log line saying that no routes are returned.
 */
public final class KLUnavailableRouteTableProvider$allRoutes$$inlined$KLLogDeveloper$1 implements Thunk {
    @Override // callbacks.Thunk
    public final String invoke() {
        return "Route table probing is not implemented on this platform, returning no routes.";
    }
}
