/*
 * Holds everything one license-screen button needs and, when invoked, calls
 * LicenseScreenKt.sendActivationCode with a LicenseResetMode chosen by kind. Each constructor
 * fixes kind and the runtime type stored in ref1: a StateHolder for kind 0 and a u0.v0_2 for kind
 * 1. invoke casts ref1 back to that type. Kind 0 leaves resetFlag as it is, while kind 1 clears it
 * first, and invoke always returns Unit.
 */
package app.ui5;

import app.binding.LicenseScreenKt;
import app.events.EventSink;
import app.license.LicenceService;
import app.license.LicenseManager;
import app.license.LicenseResetMode;
import app.util2.StateHolder;
import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * License screen actions.
 * Kind 0: runs the MANAGE flow.
 * Kind 1: clears the reset flag and runs the RESET_LICENSE flow.
 */
public final class LicenseActionLambda implements Function0 {

    public final LicenseActivity activity;
    public final mi.u_2 serviceHandle;
    public final LicenseManager licenseChecker;
    public final LicenceService keyState;
    public final u0.v0_2 resetFlag;
    public final u0.v0_2 nameState;
    public final u0.v0_2 emailState;
    public final u0.v0_2 licenseKey;
    public final u0.v0_2 statusState;
    public final u0.v0_2 errorState;
    public final u0.v0_2 loadingState;
    public final u0.v0_2 busyState;
    public final u0.a1_2 scopeHandle;
    public final EventSink eventSink;
    /**
     * Typed as Object because the two kinds store different types here; see the casts in invoke.
     */
    public final Object ref1;
    /**
     * 0 from the first constructor and 1 from the second; invoke treats any non-zero value as kind
     * 1.
     */
    public final int kind;

    /** Constructor for kind 0 (manage). */
    public LicenseActionLambda(
            StateHolder ref1,
            LicenseActivity activity,
            mi.u_2 serviceHandle,
            LicenseManager licenseChecker,
            LicenceService keyState,
            u0.v0_2 resetFlag,
            u0.v0_2 nameState,
            u0.v0_2 emailState,
            u0.v0_2 licenseKey,
            u0.v0_2 statusState,
            u0.v0_2 errorState,
            u0.v0_2 loadingState,
            u0.v0_2 busyState,
            u0.a1_2 scopeHandle,
            EventSink eventSink
    ) {
        // The two constructors differ in the type of their first parameter, StateHolder or
        // LicenseActivity, which is how a call selects one, and they list their arguments in
        // different orders.
        this.kind = 0;
        this.ref1 = ref1;
        this.activity = activity;
        this.resetFlag = resetFlag;
        this.nameState = nameState;
        this.emailState = emailState;
        this.keyState = keyState;
        this.serviceHandle = serviceHandle;
        this.licenseKey = licenseKey;
        this.licenseChecker = licenseChecker;
        this.statusState = statusState;
        this.eventSink = eventSink;
        this.errorState = errorState;
        this.scopeHandle = scopeHandle;
        this.loadingState = loadingState;
        this.busyState = busyState;
    }

    /** Constructor for kind 1 (reset). */
    public LicenseActionLambda(
            LicenseActivity activity,
            mi.u_2 serviceHandle,
            LicenseManager licenseChecker,
            LicenceService keyState,
            u0.v0_2 resetFlag,
            u0.v0_2 nameState,
            u0.v0_2 emailState,
            u0.v0_2 licenseKey,
            u0.v0_2 statusState,
            u0.v0_2 errorState,
            u0.v0_2 loadingState,
            u0.v0_2 busyState,
            u0.v0_2 ref1,
            u0.a1_2 scopeHandle,
            EventSink eventSink
    ) {
        this.kind = 1;
        this.resetFlag = resetFlag;
        this.activity = activity;
        this.nameState = nameState;
        this.emailState = emailState;
        this.licenseKey = licenseKey;
        this.keyState = keyState;
        this.serviceHandle = serviceHandle;
        this.statusState = statusState;
        this.licenseChecker = licenseChecker;
        this.errorState = errorState;
        this.eventSink = eventSink;
        this.loadingState = loadingState;
        this.scopeHandle = scopeHandle;
        this.busyState = busyState;
        this.ref1 = ref1;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                // Throws ClassCastException if ref1 is not a StateHolder; the kind-0 constructor
                // only accepts that type.
                StateHolder stateHolder = (StateHolder) ref1;
                u0.v0_2 busyState = this.busyState;
                LicenseResetMode mode = LicenseResetMode.MANAGE;
                // Kind 0 passes resetFlag second and the StateHolder last, after the mode.
                LicenseScreenKt.sendActivationCode(
                        activity, resetFlag, nameState, emailState, keyState,
                        serviceHandle, licenseKey, licenseChecker, statusState,
                        eventSink, errorState, scopeHandle, loadingState,
                        busyState, mode, stateHolder);
                break;
            }
            default: {
                u0.v0_2 stateHolder = (u0.v0_2) ref1;
                // resetFlag is set to false before the call, so sendActivationCode runs with the
                // flag already cleared.
                Boolean b = Boolean.FALSE;
                resetFlag.setValue(b);
                LicenseResetMode mode = LicenseResetMode.RESET_LICENSE;
                // The argument order differs from kind 0. resetFlag is left out, each later state
                // moves up one place, the u0.v0_2 held in ref1 goes just before the mode, and null
                // fills the final slot. Keep both orders in step with the parameter list of the
                // callee.
                LicenseScreenKt.sendActivationCode(
                        activity, nameState, emailState, licenseKey,
                        keyState, serviceHandle, statusState,
                        licenseChecker, errorState, eventSink,
                        loadingState, scopeHandle, busyState,
                        stateHolder, mode, null);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
