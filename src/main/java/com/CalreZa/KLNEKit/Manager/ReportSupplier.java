/*
 * Captures two long values and hands them on when invoked: to KLReportManager.handleSecondTick for
 * kind 0, otherwise to KLEgressIPDetector.noteChangeWhileReading, returning that call's result.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Thunk;

import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector;

public final class ReportSupplier implements Thunk {
    public final int kind;
    public final long first, second;

    public ReportSupplier(long first, long second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: return KLReportManager.handleSecondTick(first, second);
            default: return KLEgressIPDetector.noteChangeWhileReading(first, second);
        }
    }
}
