/*
 * Click handler for the configuration text editor that clears flagState and then opens the
 * settings panel through SettingsPanel.showPanel. Two constructors take the same kinds of
 * arguments in different orders and set variant to 0 or 1. invoke passes the stored fields to
 * showPanel in positions that depend on the variant, so a field name does not stand for the same
 * panel argument in both variants; the constructor chosen fixes each state's role.
 */
package app.ui5;

import app.chute.core.ChuteConfigurationDocument;
import app.editor.ContentEditorViewModel;
import app.functions.Thunk;
import app.runtime.MutableLongState;
import app.runtime.MutableState;
import com.calreza.chute.ConfigurationTextEditorActivity;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;

public final class SaveToggleAction implements Thunk {
    public final ConfigurationTextEditorActivity activity;
    public final ContentEditorViewModel config;
    public final ChuteConfigurationDocument dialogHost;
    public final MutableState eighthFlag;
    public final MutableState fifthFlag;
    public final MutableState flagState;
    public final String label;
    public final MutableLongState listState;
    public final MutableState quaternaryFlag;
    public final CoroutineScope scope;
    public final MutableState secondaryFlag;
    public final MutableState seventhFlag;
    public final MutableState sixthFlag;
    public final MutableState tertiaryFlag;
    // Chooses which constructor built this instance and hence how invoke() behaves.
    public final int variant;

    /**
     * Variant 0: arguments two to ten reach showPanel in this same order, and the first,
     * flagState, is passed again as its tenth argument after being cleared.
     */
    public SaveToggleAction(MutableState mutableState, ContentEditorViewModel contentEditorViewModel, String str, CoroutineScope coroutineScope, MutableState mutableState2, MutableLongState mutableLongState, MutableState mutableState3, ConfigurationTextEditorActivity configurationTextEditorActivity, MutableState mutableState4, ChuteConfigurationDocument chuteConfigurationDocument, MutableState mutableState5, MutableState mutableState6, MutableState mutableState7, MutableState mutableState8) {
        this.variant = 0;
        this.flagState = mutableState;
        this.config = contentEditorViewModel;
        this.label = str;
        this.scope = coroutineScope;
        this.secondaryFlag = mutableState2;
        this.listState = mutableLongState;
        this.tertiaryFlag = mutableState3;
        this.activity = configurationTextEditorActivity;
        this.quaternaryFlag = mutableState4;
        this.dialogHost = chuteConfigurationDocument;
        this.fifthFlag = mutableState5;
        this.sixthFlag = mutableState6;
        this.seventhFlag = mutableState7;
        this.eighthFlag = mutableState8;
    }

    /**
     * Variant 1: the first three states come before the view model; flagState, secondaryFlag and
     * tertiaryFlag are written or read by invoke before the call and are also passed as
     * showPanel's eighth, eleventh and twelfth arguments.
     */
    public SaveToggleAction(MutableState mutableState, MutableState mutableState2, MutableState mutableState3, ContentEditorViewModel contentEditorViewModel, String str, CoroutineScope coroutineScope, MutableState mutableState4, MutableLongState mutableLongState, MutableState mutableState5, ConfigurationTextEditorActivity configurationTextEditorActivity, ChuteConfigurationDocument chuteConfigurationDocument, MutableState mutableState6, MutableState mutableState7, MutableState mutableState8) {
        this.variant = 1;
        this.flagState = mutableState;
        this.secondaryFlag = mutableState2;
        this.tertiaryFlag = mutableState3;
        this.config = contentEditorViewModel;
        this.label = str;
        this.scope = coroutineScope;
        this.quaternaryFlag = mutableState4;
        this.listState = mutableLongState;
        this.fifthFlag = mutableState5;
        this.activity = configurationTextEditorActivity;
        this.dialogHost = chuteConfigurationDocument;
        this.sixthFlag = mutableState6;
        this.seventhFlag = mutableState7;
        this.eighthFlag = mutableState8;
    }

    @Override // app.functions.Thunk
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // Cleared before showPanel runs, so the panel already sees flagState as false.
                this.flagState.setValue(Boolean.FALSE);
                // The last two arguments are fixed at true and false for this variant.
                SettingsPanel.showPanel(this.config, this.label, this.scope, this.secondaryFlag, this.listState, this.tertiaryFlag, this.activity, this.quaternaryFlag, this.dialogHost, this.flagState, this.fifthFlag, this.sixthFlag, this.seventhFlag, this.eighthFlag, true, false);
                break;
            default:
                // Clears flagState and then raises secondaryFlag before showPanel, so the panel
                // sees both new values in its eighth and eleventh arguments.
                this.flagState.setValue(Boolean.FALSE);
                this.secondaryFlag.setValue(Boolean.TRUE);
                // The fifteenth argument is tertiaryFlag's value read at click time, so that state
                // must hold a Boolean; a null would throw when unboxed. The last argument is true
                // here, where variant 0 passes false.
                SettingsPanel.showPanel(this.config, this.label, this.scope, this.quaternaryFlag, this.listState, this.fifthFlag, this.activity, this.flagState, this.dialogHost, this.sixthFlag, this.secondaryFlag, this.tertiaryFlag, this.seventhFlag, this.eighthFlag, ((Boolean) this.tertiaryFlag.getValue()).booleanValue(), true);
                break;
        }
        return Unit.INSTANCE;
    }
}
