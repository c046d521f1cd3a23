/*
 * Bundles five operations on a ChuteVpnService behind one no-argument a_2 callback, chosen by
 * kind. Kind 0 reports whether a tunnel handle exists and its TunnelState is active, 1 shuts down
 * a running service, 2 returns a new SessionStore, 3 calls handleStop, and any other value returns
 * createStatus().
 */
package app.vpn2;

import com.calreza.chute.vpn.ChuteVpnService;
import di.a_2;
import e2.b1_2;
import oh.x_2;
import app.session.SessionStore;

public final class VpnAction implements a_2 {

    public final int kind;
    public final ChuteVpnService vpnService;

    public VpnAction(ChuteVpnService chuteVpnService, int kind) {
        this.kind = kind;
        this.vpnService = chuteVpnService;
    }

    @Override
    public final Object invoke() {
        x_2 unit = x_2.a;
        int kind = this.kind;
        ChuteVpnService s = this.vpnService;

        switch (kind) {
            case 0:

                b1_2 handle = s.tunnelHandle;
                return Boolean.valueOf(handle != null && ((TunnelState) handle.c).active);
            case 1:
                // Only a running service is shut down: it reports stopped, releases the tunnel,
                // publishes its last snapshot or a new STOPPED one, and then clears running so
                // that a later call does nothing.
                if (s.running) {
                    s.reportState("stopped", "service destroyed");
                    s.releaseTunnel();
                    ChuteVpnController chuteVpnController = ChuteVpnController.instance;
                    ChuteVpnSnapshot chuteVpnSnapshot = s.lastSnapshot;
                    if (chuteVpnSnapshot == null) {
                        chuteVpnSnapshot = new ChuteVpnSnapshot(RunState.STOPPED, null, null, null, null, 510);
                    }
                    ChuteVpnController.setState(chuteVpnSnapshot);
                    s.running = false;
                }
                return unit;
            case 2:
                int serviceIdForStore = ChuteVpnService.serviceId;
                return new SessionStore(s);
            case 3:
                ChuteVpnService.handleStop(s);
                return unit;
            default:
                int serviceIdForStatus = ChuteVpnService.serviceId;
                return s.createStatus();
        }
    }

}
