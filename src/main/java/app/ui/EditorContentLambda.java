/*
 * Builds the content for a text button in the structured configuration editor, in one of two
 * shapes set by the constructor used. The form taking states and an EntryList sets kind 0 and
 * yields a button whose click runs an ActionTask. The form taking a ChuteConfigurationDocument and
 * PreviewData sets kind 1 and yields a button whose click runs a SaveConfigAction, labelled
 * through ComposeContentLambda2. In both, the click handler lives in the composer's remembered
 * slot and is rebuilt only when a compared input changes.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.composition.ComposeSupportKt;
import app.crypto.mac.EntryList;
import app.functions.Function0;
import app.functions.Function2;
import app.material.ButtonComponents;
import app.runtime.Composer;
import app.runtime.ComposerEmpty;
import app.runtime.MutableState2;
import app.stdlib.Unit;
import com.calreza.chute.ConfigurationStructuredEditorActivity;

public final class EditorContentLambda implements Function2 {
    /**
     * Holds the ChuteConfigurationDocument for kind 1 but a MutableState2 for kind 0; each branch
     * of invoke casts it back to the type its constructor stored.
     */
    public final Object ruleState;

    public final boolean enabled;

    public final MutableState2 draftState;

    public final ConfigurationStructuredEditorActivity activity;

    public final MutableState2 errorState;

    public final MutableState2 selectedState;

    /**
     * Holds PreviewData for kind 1 and an EntryList for kind 0, and is cast accordingly in invoke.
     */
    public final Object ruleState3;

    public final MutableState2 selectedState2;

    public final MutableState2 selectedState3;

    public final MutableState2 selectedState4;

    /**
     * Fixed by the constructor used; invoke treats every value except 0 as kind 1.
     */
    public final int kind;

    public EditorContentLambda(ChuteConfigurationDocument chuteConfigurationDocument, boolean z, MutableState2 mutableState, ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, MutableState2 mutableState2, MutableState2 mutableState3, MutableState2 mutableState4, MutableState2 mutableState5, MutableState2 mutableState6, PreviewData previewData) {
        this.kind = 1;
        this.ruleState = chuteConfigurationDocument;
        this.enabled = z;
        this.draftState = mutableState;
        this.activity = configurationStructuredEditorActivity;
        this.errorState = mutableState2;
        this.selectedState = mutableState3;
        this.selectedState2 = mutableState4;
        this.selectedState3 = mutableState5;
        this.selectedState4 = mutableState6;
        this.ruleState3 = previewData;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Composer composer = (Composer) obj;
        switch (i) {
            case 0:
                // The body is skipped only when the low two bits of the flags equal 2 and the
                // composer allows skipping; for example, flags 6 give 6 & 3 = 2 and may skip,
                // while flags 4 give 0 and always run.
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.getSkipping()) {
                    composer.startReplaceGroup(1370002628);
                    // The non-short-circuit | makes every changed call run on each pass instead of
                    // stopping at the first true result.
                    boolean zF = composer.changed(this.draftState) | composer.changed(this.errorState) | composer.changed((EntryList) this.ruleState3) | composer.changed(this.selectedState) | composer.changed(this.selectedState2) | composer.changed(this.enabled);
                    ConfigurationStructuredEditorActivity configurationStructuredEditorActivity = this.activity;
                    boolean z = zF | composer.changedInstance(configurationStructuredEditorActivity);
                    EntryList entryList = (EntryList) this.ruleState3;
                    MutableState2 mutableState = (MutableState2) this.ruleState;
                    Object objN = composer.rememberedValue();
                    // A new ActionTask is created on first composition, when the slot is empty, or
                    // when any compared input changed; otherwise the remembered one is reused and
                    // the button keeps the same click handler.
                    if (z || objN == ComposerEmpty.EMPTY) {
                        ActionTask actionTask = new ActionTask(this.selectedState3, this.draftState, this.errorState, entryList, this.enabled, configurationStructuredEditorActivity, this.selectedState, this.selectedState4, this.selectedState2, mutableState, 29);
                        composer.updateRememberedValue(actionTask);
                        objN = actionTask;
                    }
                    Function0 function0 = (Function0) objN;
                    composer.end(false);
                    // The remembered handler becomes the click callback, ActionConstants.entry13
                    // supplies the button content, and the remaining arguments are fixed values.
                    ButtonComponents.textButton(function0, null, false, null, null, null, ActionConstants.entry13, composer, 805306368, 510);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.getSkipping()) {
                    composer.startReplaceGroup(686232128);
                    // Here the document and the activity are compared by instance, while enabled
                    // and the states use changed; together they decide whether SaveConfigAction is
                    // rebuilt.
                    boolean zH = composer.changedInstance((ChuteConfigurationDocument) this.ruleState) | composer.changed(this.enabled) | composer.changed(this.draftState);
                    ConfigurationStructuredEditorActivity configurationStructuredEditorActivity2 = this.activity;
                    boolean zF2 = zH | composer.changedInstance(configurationStructuredEditorActivity2) | composer.changed(this.errorState) | composer.changed(this.selectedState);
                    ChuteConfigurationDocument chuteConfigurationDocument = (ChuteConfigurationDocument) this.ruleState;
                    Object obj4 = this.ruleState3;
                    Object objN2 = composer.rememberedValue();
                    if (zF2 || objN2 == ComposerEmpty.EMPTY) {
                        SaveConfigAction saveConfigAction = new SaveConfigAction(this.selectedState2, chuteConfigurationDocument, this.enabled, configurationStructuredEditorActivity2, this.draftState, this.errorState, this.selectedState, this.selectedState3, this.selectedState4);
                        composer.updateRememberedValue(saveConfigAction);
                        objN2 = saveConfigAction;
                    }
                    Function0 function02 = (Function0) objN2;
                    composer.end(false);
                    // The label comes from rememberKeyed under a fixed key, wrapping a
                    // ComposeContentLambda2 of variant 1 over the stored PreviewData.
                    ButtonComponents.textButton(function02, null, false, null, null, null, ComposeSupportKt.rememberKeyed(-1694411590, new ComposeContentLambda2(1, (PreviewData) obj4), composer), composer, 805306368, 510);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * In the kind 0 form the last state goes into ruleState and the EntryList into ruleState3, the
     * reverse of the types the kind 1 constructor puts there.
     */
    public EditorContentLambda(MutableState2 mutableState, MutableState2 mutableState2, EntryList entryList, MutableState2 mutableState3, MutableState2 mutableState4, boolean z, ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, MutableState2 mutableState5, MutableState2 mutableState6, MutableState2 mutableState7) {
        this.kind = 0;
        this.draftState = mutableState;
        this.errorState = mutableState2;
        this.ruleState3 = entryList;
        this.selectedState = mutableState3;
        this.selectedState2 = mutableState4;
        this.enabled = z;
        this.activity = configurationStructuredEditorActivity;
        this.selectedState3 = mutableState5;
        this.selectedState4 = mutableState6;
        this.ruleState = mutableState7;
    }
}
