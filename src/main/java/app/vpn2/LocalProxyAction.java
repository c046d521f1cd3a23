/*
 * Bundles four operations on a ChuteLocalProxyService behind one no-argument a_2 callback, chosen
 * by kind. Kind 0 returns a new SessionStore for the service, 1 runs the destroy-time shutdown, 2
 * calls ChuteLocalProxyService.handleStop, and any other value returns the service's
 * createStatus() result.
 */
package app.vpn2;

import com.calreza.chute.vpn.ChuteLocalProxyService;
import config.ProxyMode;
import di.a_2;
import oh.x_2;
import app.session.SessionStore;
import app.chute.core.TrafficStats;

public final class LocalProxyAction implements a_2 {

    public final int kind;
    public final ChuteLocalProxyService service;

    public LocalProxyAction(ChuteLocalProxyService localProxyService, int kind) {
        this.kind = kind;
        this.service = localProxyService;
    }

    @Override
    public final Object invoke() {
        x_2 unit = x_2.a;
        int kind = this.kind;
        ChuteLocalProxyService s = this.service;

        switch (kind) {
            case 0:

                int serviceIdForStore = ChuteLocalProxyService.serviceId;
                return new SessionStore(s);
            case 1:
                // After it reports stopped and publishes a snapshot, running is set to false, so a
                // later call finds it false and does nothing.
                if (s.running) {
                    s.reportState("stopped", "service destroyed");
                    ChuteVpnController chuteVpnController = ChuteVpnController.INSTANCE;
                    ChuteVpnSnapshot chuteVpnSnapshot = s.lastSnapshot;
                    if (chuteVpnSnapshot == null) {
                        // With no last snapshot, a STOPPED snapshot in LOCAL_PROXY mode with new
                        // TrafficStats and an empty string is published instead.
                        chuteVpnSnapshot = new ChuteVpnSnapshot(RunState.STOPPED, new TrafficStats(), "", null, null, ProxyMode.LOCAL_PROXY, false, null, null);
                    }
                    chuteVpnController.setState(chuteVpnSnapshot);
                    s.running = false;
                }
                return unit;
            case 2:
                ChuteLocalProxyService.handleStop(s);
                return unit;
            default:
                int serviceIdForStatus = ChuteLocalProxyService.serviceId;
                return s.createStatus();
        }
    }

}
