/*
 * Holds one of two calls until invoke: recording a Tailscale home DERP change report, or
 * delivering an HTTP/2 stream status to a link user. payload holds either the String or the
 * KLHTTP2LinkUser, and kind, fixed by whichever constructor was used, tells invoke which cast
 * applies.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Thunk;

import com.CalreZa.KLNEKit.Network.KLHTTP2LinkUser;
import com.CalreZa.KLNEKit.Network.KLXHTTPH2Link;

public final class ReportLinkSupplier implements Thunk {
    public final int kind;
    public final int first, second;
    public final Object payload;

    /**
     * Always kind 0: the string goes to recordTailscaleHomeDERPChangeTask along with both ints.
     */
    public ReportLinkSupplier(int first, int second, String s) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.payload = s;
    }

    public ReportLinkSupplier(KLHTTP2LinkUser user, int first, int second) {
        this.kind = 1;
        this.payload = user;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: return KLReportManager.recordTailscaleHomeDERPChangeTask(first, second, (String) payload);
            default: return KLXHTTPH2Link.deliverStreamStatus((KLHTTP2LinkUser) payload, first, second);
        }
    }
}
