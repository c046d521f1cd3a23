/*
 * Lazy log-message supplier returning a fixed note that route table probing is not implemented
 * here and no routes are returned.
 */
package com.CalreZa.KLNEKit.Network.RouteTable;

import kotlin.jvm.functions.Function0;

public final class RouteTableUnavailableLog implements Function0<String> {
    @Override // kotlin.jvm.functions.Function0
    public final String invoke() {
        return "Route table probing is not implemented on this platform, returning no routes.";
    }
}
