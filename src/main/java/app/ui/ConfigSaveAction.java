/*
 * Runs ConfigEditorContent3.startValidation on a captured set of editor objects when invoked, in
 * one of two modes fixed by which constructor built the action. Mode 0 forwards the state holders
 * in their stored order and ends with false. Mode 1 first sets stateFlag to false, then moves
 * three holders to other argument positions and ends with true.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.editor.ContentValidationViewModel;
import com.calreza.chute.ConfigurationTextEditorActivity;
import di.Function0;
import oh.Unit;

public final class ConfigSaveAction implements Function0 {
    /**
     * Set to 0 by the constructor taking the activity first and to 1 by the one taking stateFlag
     * first; no other code shown assigns it.
     */
    public final int mode;
    public final ContentValidationViewModel model;
    public final String configName;
    public final ni.u_2 store;
    public final u0.v0_2 stateFlag;
    public final u0.v0_2 loadingState;
    public final String configId;
    public final ConfigurationTextEditorActivity activity;
    public final ChuteConfigurationDocument options;
    public final u0.v0_2 errorState;
    public final u0.v0_2 pendingState;
    public final u0.v0_2 resultState;

    public ConfigSaveAction(u0.v0_2 stateFlag, ContentValidationViewModel model, String configName, ni.u_2 store, u0.v0_2 loadingState, u0.v0_2 errorState, String configId, ConfigurationTextEditorActivity activity, ChuteConfigurationDocument options, u0.v0_2 pendingState, u0.v0_2 resultState) {
        this.mode = 1;
        this.stateFlag = stateFlag;
        this.model = model;
        this.configName = configName;
        this.store = store;
        this.loadingState = loadingState;
        this.errorState = errorState;
        this.configId = configId;
        this.activity = activity;
        this.options = options;
        this.pendingState = pendingState;
        this.resultState = resultState;
    }

    /**
     * Parameter order differs from the mode-1 constructor. loadingState is accepted as u0.d1_2 and
     * kept in the u0.v0_2 field.
     */
    public ConfigSaveAction(ConfigurationTextEditorActivity activity, ContentValidationViewModel model, String configName, String configId, ChuteConfigurationDocument options, ni.u_2 store, u0.v0_2 stateFlag, u0.v0_2 errorState, u0.v0_2 pendingState, u0.v0_2 resultState, u0.d1_2 loadingState) {
        this.mode = 0;
        this.model = model;
        this.configName = configName;
        this.store = store;
        this.stateFlag = stateFlag;
        this.loadingState = loadingState;
        this.configId = configId;
        this.activity = activity;
        this.options = options;
        this.errorState = errorState;
        this.pendingState = pendingState;
        this.resultState = resultState;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                u0.v0_2 resultState = this.resultState;
                ConfigEditorContent3.startValidation(this.model, this.configName, this.store, this.stateFlag, this.loadingState, this.configId, this.activity, this.options, this.errorState, this.pendingState, resultState, false);
                break;
            default:
                // stateFlag is written before the call, so startValidation receives it already
                // false at argument nine.
                Boolean flag = Boolean.FALSE;
                u0.v0_2 stateFlag = this.stateFlag;
                stateFlag.setValue(flag);
                // Compared with mode 0, positions four, five and nine carry loadingState,
                // errorState and stateFlag instead of stateFlag, loadingState and errorState. For
                // an action built by ConfigEditorContent2, those are selectedState, dataState and
                // enabledState.
                ConfigEditorContent3.startValidation(this.model, this.configName, this.store,  this.loadingState, this.errorState, this.configId, this.activity, this.options, stateFlag, this.pendingState, this.resultState, true);
                break;
        }
        return Unit.a;
    }
}
