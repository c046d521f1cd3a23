/*
 * Route table provider that finds no routes: each call to allRoutes returns an empty list, after
 * first logging a Developer-level notice when logging allows it.
 */
package com.CalreZa.KLNEKit.Network.RouteTable;

import com.CalreZa.KLNEKit.Manager.KLLogLevel;
import com.CalreZa.KLNEKit.Manager.KLLogManager;
import com.CalreZa.KLNEKit.Manager.KLLogSection;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class KLUnavailableRouteTableProvider implements KLRouteTableProvider {
    @Override // com.CalreZa.KLNEKit.Network.RouteTable.KLRouteTableProvider
    public List<KLRouteRecord> allRoutes() {
        KLLogManager logManager = KLLogManager.INSTANCE;
        KLLogLevel level = KLLogLevel.Developer;
        // Logs only when Developer priority is at or below the file log level's priority and the
        // log section mask differs from None's; the text comes lazily from
        // RouteTableUnavailableLog.
        if (level.getPriority() <= logManager.getFileLogLevel().getPriority() && logManager.getLogSection() != KLLogSection.None.getMask()) {
            logManager.logFromCaller(new RouteTableUnavailableLog(), level);
        }
        return CollectionsKt.emptyList();
    }
}
