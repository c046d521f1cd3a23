/*
 * Holds two ints and a target for a deferred no-argument call, with the constructor choosing the
 * kind rather than the caller. The String constructor sets kind 0, which calls
 * KLReportManager.reportStatus; the link-user constructor sets kind 1, which calls
 * KLXHTTPH2Link.createLinkStream.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Network.KLHTTP2LinkUser;
import com.CalreZa.KLNEKit.Network.KLXHTTPH2Link;

public final class ReportHttpSupplier implements di.a_2 {
    public final int kind;
    public final int first;
    public final int second;
    /**
     * Either a String or a KLHTTP2LinkUser, matching the constructor used.
     */
    public final Object target;

    public ReportHttpSupplier(KLHTTP2LinkUser linkUser, int first, int second) {
        this.kind = 1;
        this.target = linkUser;
        this.first = first;
        this.second = second;
    }

    public ReportHttpSupplier(int first, int second, String text) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.target = text;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLReportManager.reportStatus(this.first, this.second, (String)this.target);
            }
        }
        return KLXHTTPH2Link.createLinkStream((KLHTTP2LinkUser)this.target, this.first, this.second);
    }
}
