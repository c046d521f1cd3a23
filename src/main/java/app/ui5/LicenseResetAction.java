/*
 * Clears one state holder and then runs ComposeContentLambda.onActivateClick with the rest of its
 * captured values, as a no-argument action. The call receives the activity, the licence service,
 * the network object, the licence manager, the event sink, the view model, ten u0.v0_2 holders and
 * the u0.a1_2 payload.
 */
package app.ui5;

import app.binding.ComposeContentLambda;
import app.events.EventSink;
import app.license.LicenceService;
import app.license.LicenseManager;

import com.calreza.chute.LicenseActivity;

public final class LicenseResetAction implements ci.a_2 {
    public final RemoveDeviceAction viewModel;
    public final u0.v0_2 selectedState;
    public final LicenseActivity activity;
    public final u0.v0_2 stateD;
    public final u0.v0_2 stateE;
    public final u0.v0_2 stateF;
    public final LicenceService client;
    public final mi.u_2 network;
    public final u0.v0_2 pricing;
    public final LicenseManager session;
    public final u0.v0_2 stateL;
    public final EventSink errorSession;
    public final u0.v0_2 stateN;
    public final u0.a1_2 payload;
    public final u0.v0_2 stateQ;
    public final u0.v0_2 stateR;
    public final u0.v0_2 stateS;
    public final u0.v0_2 stateT;

    /**
     * The constructor takes its arguments in a different order from the one invoke forwards them
     * in, and many of them share the type u0.v0_2. Swapping two of those at a call site still
     * compiles but sends a state holder to the wrong slot of onActivateClick.
     */
    public LicenseResetAction(LicenseActivity activity, mi.u_2 network, LicenseManager session, LicenceService client, u0.v0_2 selectedState, u0.v0_2 stateD, u0.v0_2 stateE, u0.v0_2 stateF, u0.v0_2 pricing, u0.v0_2 stateL, u0.v0_2 stateN, u0.v0_2 stateQ, u0.v0_2 stateR, u0.v0_2 stateS, u0.v0_2 stateT, u0.a1_2 payload, EventSink errorSession, RemoveDeviceAction viewModel) {
        this.viewModel = viewModel;
        this.selectedState = selectedState;
        this.activity = activity;
        this.stateD = stateD;
        this.stateE = stateE;
        this.stateF = stateF;
        this.client = client;
        this.network = network;
        this.pricing = pricing;
        this.session = session;
        this.stateL = stateL;
        this.errorSession = errorSession;
        this.stateN = stateN;
        this.payload = payload;
        this.stateQ = stateQ;
        this.stateR = stateR;
        this.stateS = stateS;
        this.stateT = stateT;
    }

    @Override // ci.a_2
    public final Object invoke() {
        // selectedState is set to null before the forwarded call, and it is the only captured
        // field that is not passed to onActivateClick.
        this.selectedState.setValue(null);
        ComposeContentLambda.onActivateClick(this.activity, this.stateD, this.stateE, this.stateF, this.client, this.network, this.pricing, this.session, this.stateL, this.errorSession, this.stateN, this.payload, this.stateQ, this.stateR, this.stateS, this.stateT, this.viewModel);
        return nh.x_2.a;
    }
}
