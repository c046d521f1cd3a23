/*
 * Wraps a refresh action as a no-argument function. The constructor captures the license activity,
 * a navigation int state, the license service, shared preferences, a coroutine scope, a license
 * manager, an event sink and five mutable states. invoke hands all of them, in the same order, to
 * ComposeContentLambda.onRefreshSucceeded and then returns Unit.
 */
package app.ui5;

import android.content.SharedPreferences;

import com.calreza.chute.LicenseActivity;

import runtime.MutableIntState;
import runtime.MutableState;

import app.license.LicenceService;
import app.license.LicenseManager;

import coroutines.CoroutineScope;

import events.EventSink;

import app.binding.ComposeContentLambda;

import functions.Function0;

import kotlin.Unit;

public final class ActionLambda implements Function0 {
    public final int index;
    public final LicenseActivity activity;
    public final MutableIntState navigator;
    public final LicenceService repository;
    public final SharedPreferences preferences;
    public final CoroutineScope coroutineScope;
    public final MutableState dialogState;
    public final LicenseManager launcher;
    public final MutableState errorState;
    public final EventSink resultHandler;
    public final MutableState stateB;
    public final MutableState stateC;
    public final MutableState stateD;

    /**
     * index comes last in the parameter list but is assigned first. The other twelve arguments are
     * stored exactly as given, so the state objects the caller passes are the same ones later
     * passed to the refresh callback.
     */
    public ActionLambda(LicenseActivity activity, MutableIntState navigator, LicenceService repository, SharedPreferences preferences, CoroutineScope coroutineScope, MutableState dialogState, LicenseManager launcher, MutableState errorState, EventSink resultHandler, MutableState stateB, MutableState stateC, MutableState stateD, int index) {
        this.index = index;
        this.activity = activity;
        this.navigator = navigator;
        this.repository = repository;
        this.preferences = preferences;
        this.coroutineScope = coroutineScope;
        this.dialogState = dialogState;
        this.launcher = launcher;
        this.errorState = errorState;
        this.resultHandler = resultHandler;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    @Override
    public final Object invoke() {
        // Every index runs the same refresh callback
        MutableState stateC = this.stateC;
        MutableState stateD = this.stateD;
        // stateC and stateD go through locals but still reach the callback as the last two
        // arguments, after stateB. This order matters because all five MutableState arguments
        // share one type, so a swap here would still compile.
        ComposeContentLambda.onRefreshSucceeded(this.activity, this.navigator, this.repository, this.preferences, this.coroutineScope, this.dialogState, this.launcher, this.errorState, this.resultHandler, this.stateB, stateC, stateD);
        return Unit.INSTANCE;
    }
}
