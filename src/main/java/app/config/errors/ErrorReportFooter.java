/*
 * Forwards a stored tag and flag value to one of two UI functions. invoke takes two arguments: the
 * first is cast to p_2 and the second is an Integer. The constructor used decides the target: the
 * two-argument form calls DashboardComponents.showPlainText and the three-argument form calls
 * ErrorReportUi.showErrorSummary.
 */
package app.config.errors;

import app.ui3.DashboardComponents;
import app.ui3.ErrorReportUi;

import kotlin.Unit;

import u0.b_2;
import u0.p_2;

import kotlin.jvm.functions.Function2;

public final class ErrorReportFooter implements Function2 {
    public final int kind;
    public final int changedFlags;
    public final String tag;

    public ErrorReportFooter(String str, int i) {
        this.kind = 1;
        this.tag = str;
        this.changedFlags = i;
    }

    /**
     * The third argument is not stored, and this form only selects kind 0.
     */
    public ErrorReportFooter(String str, int i, int i2) {
        this.kind = 0;
        this.tag = str;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Integer num = (Integer) obj2;
                // Throws NullPointerException if the Integer argument is null; otherwise its value
                // is unused.
                num.getClass();
                int updatedFlags = b_2.A(1);
                ErrorReportUi.showErrorSummary(this.tag, this.changedFlags, (p_2) obj, updatedFlags);
                return Unit.INSTANCE;
            default:
                ((Integer) obj2).intValue();
                // Sets the lowest bit of the stored flags before passing them through b_2.A. For
                // example, changedFlags 6 gives 6 | 1 = 7.
                int updatedFlags2 = b_2.A(this.changedFlags | 1);
                DashboardComponents.showPlainText(this.tag, (p_2) obj, updatedFlags2);
                return Unit.INSTANCE;
        }
    }
}
