/*
 * Supplies the click handler for a configuration editor control. Each invoke call either takes the
 * skip path or passes onClick, a ConfigSaveAction, to r0.s3_2.i together with
 * ToggleConstants.entry08. The constructor only stores the activity, view model, two strings,
 * document, scope and five state holders. The action is kept in the composer's slot between calls
 * and is rebuilt when one of the h/f checks returns true or when the slot read by N() holds the
 * u0.l_2.a sentinel.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.editor.ContentValidationViewModel;
import com.calreza.chute.ConfigurationTextEditorActivity;
import di.Function0;
import di.Function2;
import oh.Unit;

public final class ConfigEditorContent2 implements Function2 {
    public final ContentValidationViewModel model;
    public final u0.v0_2 dataState;
    public final String title;
    public final ni.u_2 scope;
    public final ConfigurationTextEditorActivity activity;
    public final String subtitle;
    public final ChuteConfigurationDocument options;
    public final u0.v0_2 enabledState;
    public final u0.v0_2 selectedState;
    public final u0.v0_2 inputState;
    public final u0.v0_2 errorState;

    /**
     * Arguments come in a different order from both the fields and the ConfigSaveAction
     * parameters; dataState arrives as u0.d1_2 and is kept in a u0.v0_2 field.
     */
    public ConfigEditorContent2(ConfigurationTextEditorActivity activity, ContentValidationViewModel model, String title, String subtitle, ChuteConfigurationDocument options, ni.u_2 scope, u0.v0_2 enabledState, u0.v0_2 selectedState, u0.v0_2 inputState, u0.v0_2 errorState, u0.d1_2 dataState) {
        this.model = model;
        this.dataState = dataState;
        this.title = title;
        this.scope = scope;
        this.activity = activity;
        this.subtitle = subtitle;
        this.options = options;
        this.enabledState = enabledState;
        this.selectedState = selectedState;
        this.inputState = inputState;
        this.errorState = errorState;

    }

    @Override
    public final Object invoke(Object composer, Object flag) {
        u0.p_2 composer2 = (u0.p_2) composer;
        // 2 in the low bits means nothing changed, so the group may be skipped
        if ((((Number) flag).intValue() & 3) == 2 ? composer2.C() : false) {
            composer2.T();
        } else {
            // Z with this fixed key, and p(false) below, bracket the cache lookup.
            composer2.Z(1980365867);
            ContentValidationViewModel model = this.model;
            // The single | evaluates every check instead of stopping at the first true one, so
            // each of these calls runs on every pass.
            boolean composedObject = composer2.h(model) | composer2.f(dataState) | composer2.f(title) | composer2.h(scope);
            ConfigurationTextEditorActivity activity = this.activity;
             composedObject |= composer2.h(activity) | composer2.f(subtitle) | composer2.h(options);
            // Reuse the remembered click action unless one of its inputs changed
            Object cacheObject = composer2.N();
            Object invokeLambda;
            if (composedObject || cacheObject == u0.l_2.a) {
                 // This is the mode-1 constructor, so a click sets enabledState to false and
                 // starts validation with true. Note the remapping: selectedState becomes
                 // loadingState and dataState becomes errorState.
                 invokeLambda = new ConfigSaveAction(enabledState, model, title, scope, selectedState, dataState, subtitle, activity, options, inputState, errorState);
                composer2.k0(invokeLambda);
            } else {
                invokeLambda = cacheObject;
            }
            Function0 onClick = (Function0)invokeLambda;
            composer2.p(false);
            r0.s3_2.i(onClick, null, false, null, null, null, ToggleConstants.entry08, composer2, 805306368, 510);
        }
        return Unit.a;
    }
}
