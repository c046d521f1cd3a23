/*
 * Holds four strings until invoke passes them, in field order, to KLReportManager: as a Tailscale
 * event report for kind 0, or as a policy switch for any other kind.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Thunk;

public final class ReportStringSupplier implements Thunk {
    public final int kind;
    public final String first, third;
    public final String second, fourth;

    /**
     * kind is the second parameter, so the field named second comes from the third parameter.
     */
    public ReportStringSupplier(String first, int kind, String second, String third, String fourth) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: return KLReportManager.reportTailscaleEventTask(first, second, third, fourth);
            default: return KLReportManager.receivePolicySwitch(first, second, third, fourth);
        }
    }
}
