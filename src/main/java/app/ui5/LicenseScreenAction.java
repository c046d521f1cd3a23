/*
 * Runs ComposeContentLambda.onRestoreSucceeded as a no-argument action. It passes thirteen
 * captured values in the same order the constructor takes them, followed by oh.v_2.a. All work is
 * delegated, and invoke keeps no state between calls.
 */
package app.ui5;

import app.binding.ComposeContentLambda;
import app.events.EventSink;
import app.license.LicenceService;
import app.license.LicenseManager;

import com.calreza.chute.LicenseActivity;

public final class LicenseScreenAction implements ci.a_2 {

    public final LicenseActivity activity;
    public final u0.v0_2 licenseState;
    public final u0.v0_2 seatsState;
    public final u0.v0_2 trialState;
    public final u0.a1_2 payload;
    public final LicenceService client;
    public final mi.u_2 network;
    public final u0.v0_2 statusState;
    public final LicenseManager pricing;
    public final u0.v0_2 errorState;
    public final EventSink session;
    public final u0.v0_2 loadingState;
    public final u0.v0_2 dismissState;

    /**
     * Eight parameters share the type u0.v0_2, so the compiler cannot catch two of them being
     * swapped at a call site. Only the parameter names tie each holder to its slot.
     */
    public LicenseScreenAction(LicenseActivity activity, u0.v0_2 licenseState, u0.v0_2 seatsState, u0.v0_2 trialState, u0.a1_2 payload, LicenceService client, mi.u_2 network, u0.v0_2 statusState, LicenseManager pricing, u0.v0_2 errorState, EventSink session, u0.v0_2 loadingState, u0.v0_2 dismissState) {
        this.activity = activity;
        this.licenseState = licenseState;
        this.seatsState = seatsState;
        this.trialState = trialState;
        this.payload = payload;
        this.client = client;
        this.network = network;
        this.statusState = statusState;
        this.pricing = pricing;
        this.errorState = errorState;
        this.session = session;
        this.loadingState = loadingState;
        this.dismissState = dismissState;
    }

    @Override // ci.a_2
    public final Object invoke() {
        u0.v0_2 dismissState = this.dismissState;
        // oh.v_2.a is a shared static value rather than a captured one, so every call gives
        // onRestoreSucceeded the same final argument whatever the screen state.
        oh.v_2 emptyList = oh.v_2.a;
        ComposeContentLambda.onRestoreSucceeded(this.activity, this.licenseState, this.seatsState, this.trialState, this.payload, this.client, this.network, this.statusState, this.pricing, this.errorState, this.session, this.loadingState, dismissState, emptyList);
        return nh.x_2.a;
    }
}
