/*
 * Draws the license screen's action element as a two-argument composable function. Unless the
 * changed bits and C() allow skipping, it computes whether the element is enabled from titleState.
 * It then reuses or rebuilds a LicenseActionLambda that captures the activity, the scope, the
 * session, the license service, the billing client and three states. That lambda becomes the click
 * handler of s3_2.i with the header icon.
 */
package app.ui;

import app.billing.BillingClient;
import app.license.ConfigSource;
import app.license.LicenseService;
import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import ni.u_2;
import r0.s3_2;
import u0.l_2;
import u0.p_2;
import u0.v0_2;

/**
 * Thin adapter - hosts the Compose lambda and forwards to {@link LicenseActivity}.
 */
public final class ScreenComposable implements Function2 {

    public final u_2 repository;
    public final ConfigSource session;
    public final LicenseActivity screenActivity;
    public final BillingClient dispatcher;
    public final LicenseService config;
    public final v0_2 titleState;
    public final v0_2 sizeState;
    public final v0_2 flagState;

    public ScreenComposable(LicenseActivity licenseActivity, u_2 coroutineScope, ConfigSource sessionDataSource, LicenseService licenseService, v0_2 mutableState2, v0_2 mutableState22, v0_2 mutableState222, BillingClient dispatcher) {
        this.repository = coroutineScope;
        this.session = sessionDataSource;
        this.screenActivity = licenseActivity;
        this.dispatcher = dispatcher;
        this.config = licenseService;
        this.titleState = mutableState2;
        this.sizeState = mutableState22;
        this.flagState = mutableState222;

    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {

        p_2 composerImpl = (p_2) composerArg;

        // The changedArg must be a non-null Number; its low two bits take part in the skip test
        // below.
        int flushCount = ((Number) changedArg).intValue();

        if ((flushCount & 3) != 2 || !composerImpl.C()) {

            // The element is enabled only while the flag in titleState is not set.
            boolean cancelActionEnabled = !StateChecks.isFlagSet(this.titleState);
            composerImpl.Z(1990988404);

            boolean changed1 = composerImpl.h(this.repository) | composerImpl.h(this.session);

            LicenseActivity licenseActivity = this.screenActivity;
            // Every h and f check runs, because the non-short-circuit | keeps evaluating after one
            // returns true; f is used for the activity and h for the other four.
            boolean changed = changed1 | composerImpl.f(licenseActivity) | composerImpl.h(this.dispatcher) | composerImpl.h(this.config);
            Object rememberedValue = composerImpl.N();

            // A new LicenseActionLambda is built and stored with k0 when any captured object is
            // reported changed or N() returns l_2.a; otherwise the earlier lambda is reused.
            if (changed || rememberedValue == l_2.a) {

                LicenseActionLambda value = new LicenseActionLambda(licenseActivity, this.repository, this.session, this.config, this.sizeState, this.titleState, this.flagState, this.dispatcher);
                composerImpl.k0(value);
                rememberedValue = value;

            }
            composerImpl.p(false);

            // Unlike the configuration buttons, this call passes the enabled flag and uses 506 as
            // its last argument.
            s3_2.i((Function0) rememberedValue, null, cancelActionEnabled, null, null, null, IconDefinitions.headerIcon, composerImpl, 805306368, 506);

        } else {
            composerImpl.T();
        }

        return Unit.INSTANCE;

    }
}
