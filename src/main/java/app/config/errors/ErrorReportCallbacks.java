/*
 * Supplies no-argument callbacks for ConfigurationErrorReportActivity, and the kind chosen at
 * construction decides what a call does.
 */
package app.config.errors;

import com.calreza.chute.config.errors.ConfigurationErrorReportActivity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ErrorReportCallbacks implements Function0 {
    public final int kind;
    public final ConfigurationErrorReportActivity activity;

    public ErrorReportCallbacks(ConfigurationErrorReportActivity configurationErrorReportActivity, int i) {
        this.kind = i;
        this.activity = configurationErrorReportActivity;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 both clear the activity's dialogState by setting it to null. Any other
        // kind calls finishAfterTransition, such as the 2 that ErrorReportScreen uses for its card
        // callback. Every kind returns Unit.INSTANCE.
        int i = this.kind;
        ConfigurationErrorReportActivity configurationErrorReportActivity = this.activity;
        switch (i) {
            case 0:
                configurationErrorReportActivity.dialogState.setValue(null);
                break;
            case 1:
                configurationErrorReportActivity.dialogState.setValue(null);
                break;
            default:
                configurationErrorReportActivity.finishAfterTransition();
                break;
        }
        return Unit.INSTANCE;
    }
}
