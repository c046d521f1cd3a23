/*
 * Source of route records; allRoutes returns them as one list.
 */
package com.CalreZa.KLNEKit.Network.RouteTable;

import java.util.List;

public interface KLRouteTableProvider {
    List<KLRouteRecord> allRoutes();
}
