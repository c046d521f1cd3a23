/*
 * Packages one call to LicenseScreenKt.handleDeviceState as a Function0 that returns Unit. The
 * constructor takes the six values in the same order the call passes them, so the positions line
 * up one to one.
 */
package app.ui5;

import app.binding.LicenseScreenKt;
import app.license.LicenceService;
import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Calls {@code LicenseScreenKt.handleDeviceState} with the captured values;
 * both kinds behave the same.
 */
public final class LicenseSideEffect implements Function0 {

    public final b.h0_2 licenseHandle;
    public final u0.v0_2 stateHandle;
    public final LicenseActivity activity;
    public final mi.u_2 serviceHandle;
    public final LicenceService keyHandle;
    public final u0.v0_2 resultState;
    /**
     * Only selects a switch branch: 0 and every other value run the same call.
     */
    public final int kind;

    public LicenseSideEffect(
            b.h0_2 licenseHandle,
            u0.v0_2 stateHandle,
            LicenseActivity activity,
            mi.u_2 serviceHandle,
            LicenceService keyHandle,
            u0.v0_2 resultState,
            int kind
    ) {
        this.kind = kind;
        this.licenseHandle = licenseHandle;
        this.stateHandle = stateHandle;
        this.activity = activity;
        this.serviceHandle = serviceHandle;
        this.keyHandle = keyHandle;
        this.resultState = resultState;
    }

    @Override
    public Object invoke() {
        // The switch does not change the outcome; a new kind needs its own case to behave
        // differently.
        switch (kind) {
            case 0: {
                LicenceService ref4 = this.keyHandle;
                u0.v0_2 ref5 = this.resultState;
                // No value is checked for null here; each one goes to handleDeviceState exactly as
                // it was captured.
                LicenseScreenKt.handleDeviceState(
                        licenseHandle, stateHandle, activity,
                        serviceHandle, ref4, ref5);
                break;
            }
            default: {
                LicenceService ref4 = this.keyHandle;
                u0.v0_2 ref5 = this.resultState;
                LicenseScreenKt.handleDeviceState(
                        licenseHandle, stateHandle, activity,
                        serviceHandle, ref4, ref5);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
