/*
 * Builds the content of a button on the license screen inside a composition. On each pass it
 * either skips, when the composer allows it, or works out whether the button is enabled from the
 * busy flag in stateN, fetches a remembered click handler and renders the button. The handler is a
 * LicenseResetAction holding the activity, scope, both license services, the event sink, the
 * dialog host and the shared states. It is cached in the composer slot, so later passes reuse it
 * until one of its tracked inputs changes.
 */
package app.ui5;

import app.binding.ComposeContentLambda;
import app.functions.Function2;
import app.functions.Thunk;
import app.license.LicenceService;
import app.license.LicenseManager;
import app.events.EventSink;
import app.runtime.Composer;
import app.runtime.ComposerEmpty;
import app.runtime.MutableIntState;
import app.runtime.MutableState;
import app.theme.ButtonKt;
import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;

public final class LicenseContent implements Function2 {
    public final LicenseActivity activity;
    public final MutableState stateB;
    public final MutableState stateC;
    public final MutableState stateD;
    public final CoroutineScope scope;
    public final LicenseManager licenseRepo;
    public final MutableState stateG;
    public final MutableState stateH;
    public final MutableState stateJ;
    public final EventSink exportState;
    public final LicenceService statusRepo;
    public final RemoveDeviceAction dialogHost;
    public final MutableState stateN;
    public final MutableState stateP;
    public final MutableState stateQ;
    public final MutableIntState listState;
    public final MutableState stateS;
    public final MutableState stateT;

    public LicenseContent(LicenseActivity activity, CoroutineScope scope, LicenseManager licenseRepo, LicenceService statusRepo, MutableState stateB, MutableState stateC, MutableState stateD,
            MutableState stateG, MutableState stateH, MutableState stateJ, MutableState stateN, MutableState stateP, MutableState stateQ, MutableState stateS, MutableState stateT, MutableIntState listState, EventSink exportState,
            RemoveDeviceAction dialogHost) {
        this.activity = activity;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
        this.scope = scope;
        this.licenseRepo = licenseRepo;
        this.stateG = stateG;
        this.stateH = stateH;
        this.stateJ = stateJ;
        this.exportState = exportState;
        this.statusRepo = statusRepo;
        this.dialogHost = dialogHost;
        this.stateN = stateN;
        this.stateP = stateP;
        this.stateQ = stateQ;
        this.listState = listState;
        this.stateS = stateS;
        this.stateT = stateT;
    }

    @Override // app.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // Skips only when the low two bits of the change flags equal 2, such as 2 or 6 but not 3,
        // and the composer reports that skipping is allowed; every other pass renders.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Disabled whenever stateN reads as busy; this is read again on every rendering pass,
            // not cached with the handler.
            boolean enabled = !ComposeContentLambda.isBusy(this.stateN);
            composer.startReplaceGroup(-1905289563);
            // Bitwise OR rather than logical OR, so every changed call runs; short-circuit
            // evaluation would skip the calls after the first change. stateP, stateN, stateQ,
            // stateS, stateT and listState go into the handler but not into this mask, so a change
            // to only those keeps the old handler.
            boolean changed = composer.changedInstance(this.activity) | composer.changed(this.stateB) | composer.changed(this.stateC) | composer.changed(this.stateD) | composer.changedInstance(this.scope) | composer.changedInstance(this.licenseRepo) | composer.changed(this.stateG) | composer.changed(this.stateH) | composer.changed(this.stateJ) | composer.changedInstance(this.exportState) | composer.changedInstance(this.statusRepo) | composer.changed(this.dialogHost);
            Object remembered = composer.rememberedValue();
            // Recreate the click handler only when one of its inputs changed.
            if (changed || remembered == ComposerEmpty.INSTANCE) {
                remembered = new LicenseResetAction(this.activity, this.scope, this.licenseRepo, this.statusRepo, this.stateP, this.stateB, this.stateC, this.stateD, this.stateN, this.stateQ, this.stateG, this.stateH, this.stateJ, this.stateS, this.stateT, this.listState, this.exportState, this.dialogHost);
                composer.updateRememberedValue(remembered);
            }
            Thunk thunk = (Thunk) remembered;
            composer.setIgnoreGroup(false);
            // Hands the cached handler and the enabled flag computed above to the button, together
            // with LinkConnector's shared style.
            ButtonKt.Button(thunk, null, enabled, null, null, null, LinkConnector.defaultStyle, composer, 805306368, 506);
        }
        return Unit.INSTANCE;
    }
}
