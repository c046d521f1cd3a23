/*
 * Draws one of two fixed pieces of the error-report dialog, chosen by kind: kind 0 draws the
 * report title text and any other kind draws the BackIcon icon with the close label. Both strings
 * come from UpdateUtils.getStringRes, which takes the resource id and the first argument of
 * invoke.
 */
package app.config.errors;

import com.calreza.chute.R;

import app.ui3.BackIcon;

import kotlin.Unit;

import r0.u1_2;
import r0.v5_2;

import t2.k_2;

import u0.p_2;

import update.UpdateUtils;

import kotlin.jvm.functions.Function2;

public final class ErrorReportDialogContent implements Function2 {
    /**
     * These are the shared instances that ErrorReportComposables reads. The class holds no state
     * besides kind, so one instance per kind is enough.
     */
    public static final ErrorReportDialogContent titleContent = new ErrorReportDialogContent(0);
    public static final ErrorReportDialogContent closeContent = new ErrorReportDialogContent(1);
    public final int kind;

    public ErrorReportDialogContent(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                p_2 composer = (p_2) obj;
                // Work is skipped only when the low two bits of the int argument equal 2 and
                // composer.C() is true, and in that case composer.T() is called instead. For
                // example, 2 & 3 is 2, so skipping is possible, while 3 & 3 is 3 and the text is
                // drawn.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                    break;
                } else {
                    v5_2.b(UpdateUtils.getStringRes(R.string.cfg_error_report_title, composer), null, 0L, 0L, k_2.e, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 196608, 0, 131038);
                    break;
                }
            default:
                p_2 composer2 = (p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.C()) {
                    composer2.T();
                    break;
                } else {
                    u1_2.b(BackIcon.getIcon(), UpdateUtils.getStringRes(R.string.cfg_close, composer2), null, 0L, composer2, 0, 12);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
