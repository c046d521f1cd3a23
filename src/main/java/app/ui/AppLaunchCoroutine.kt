package app.ui

import app.chute.core.ChuteCoreManager
import app.vpn2.ChuteVpnController
import com.calreza.chute.ChuteApplication

// Refreshes widgets whenever the mapped VPN state changes.
suspend fun collectReadableState(application: ChuteApplication) {
    qi.n0.g(MappedFlow(ChuteVpnController.readableState, 0))
        .b(WidgetRefreshAction2(application, 0))
}

// Follows the VPN state for the whole lifetime of the application; never returns normally.
suspend fun launchVpnStateCollection(application: ChuteApplication) {
    // Each call gets its own holder, shared with the collector across every emission.
    val lastState = kotlin.jvm.internal.x_2()
    ChuteVpnController.readableState.a.b(StateChangeCollector(lastState, 0, application))
}

// Refreshes widgets whenever the mapped core state changes.
suspend fun collectCoreState(application: ChuteApplication) {
    qi.n0.g(MappedFlow(ChuteCoreManager.stateFlow, 1))
        .b(WidgetRefreshAction2(application, 1))
}
