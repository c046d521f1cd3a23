/*
 * Draws one button of the configuration editor, whose click action is built from captured state
 * holders and the editor activity. The constructor used fixes type, and with it the runtime types
 * held in the Object fields licenseSource and formState; invoke casts them back. On each drawing
 * pass the branch compares its inputs through the composer. It reuses the action read from
 * composer.N() when none changed; otherwise it builds a new action and stores it with composer.k0.
 * It then passes the action to r0.t3_2.i together with the button content.
 */
package app.ui5;

import app.chute.core.ChuteConfigurationDocument;
import app.settings.PanelContentLambda;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Button content of the configuration editor.
 * Type 0: button whose action is a remembered {@link ConfigurationEditorLambda}.
 * Type 1: button whose action is a remembered {@link ConfigurationLambda}.
 */
public final class ConfigurationComposeLambda implements Function2 {

    /**
     * Holds a ChuteConfigurationDocument for type 1 and a u0.v0_2 for type 0. Each branch of
     * invoke casts it to the type that branch expects.
     */
    public final Object licenseSource;
    public final boolean enabled;
    public final u0.v0_2 nameState;
    public final ConfigurationStructuredEditorActivity activity;
    public final u0.v0_2 valueState;
    public final u0.v0_2 flagState;
    public final u0.v0_2 dataState;
    public final u0.v0_2 saveState;
    public final u0.v0_2 resetState;
    /**
     * Holds a ConfigurationDraft for type 1 and an e1.r_2 for type 0.
     */
    public final Object formState;
    /**
     * Set only by the constructors: 1 by the first and 0 by the second. invoke treats any value
     * other than 0 as type 1.
     */
    public final int type;

    /** Constructor for type 1. */
    public ConfigurationComposeLambda(
            ChuteConfigurationDocument licenseSource,
            boolean enabled,
            u0.v0_2 nameState,
            ConfigurationStructuredEditorActivity activity,
            u0.v0_2 valueState,
            u0.v0_2 flagState,
            u0.v0_2 dataState,
            u0.v0_2 saveState,
            u0.v0_2 resetState,
            ConfigurationDraft formState
    ) {
        // The two constructors are told apart by the type of their first parameter,
        // ChuteConfigurationDocument or u0.v0_2, and they list their parameters in different
        // orders.
        this.type = 1;
        this.licenseSource = licenseSource;
        this.enabled = enabled;
        this.nameState = nameState;
        this.activity = activity;
        this.valueState = valueState;
        this.flagState = flagState;
        this.dataState = dataState;
        this.saveState = saveState;
        this.resetState = resetState;
        this.formState = formState;
    }

    /** Constructor for type 0. */
    public ConfigurationComposeLambda(
            u0.v0_2 nameState,
            u0.v0_2 valueState,
            e1.r_2 formState,
            u0.v0_2 flagState,
            u0.v0_2 dataState,
            boolean enabled,
            ConfigurationStructuredEditorActivity activity,
            u0.v0_2 saveState,
            u0.v0_2 resetState,
            u0.v0_2 licenseSource
    ) {
        this.type = 0;
        this.nameState = nameState;
        this.valueState = valueState;
        this.formState = formState;
        this.flagState = flagState;
        this.dataState = dataState;
        this.enabled = enabled;
        this.activity = activity;
        this.saveState = saveState;
        this.resetState = resetState;
        this.licenseSource = licenseSource;
    }

    @Override
    public Object invoke(Object composerRaw, Object changedRaw) {
        if (type == 0) {
            u0.p_2 composer = (u0.p_2) composerRaw;
            if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                composer.T();
            } else {
                composer.Z(1370540868);
                u0.v0_2 nameState = this.nameState;
                // Uses |= rather than ||, so all seven comparisons run on every pass even after
                // one has returned true. a ends up true if any of them does.
                boolean a = composer.f(nameState);
                u0.v0_2 valueState = this.valueState;
                a |= composer.f(valueState);
                a |= composer.f((e1.r_2) formState);
                u0.v0_2 flagState = this.flagState;
                a |= composer.f(flagState);
                u0.v0_2 dataState = this.dataState;
                a |= composer.f(dataState);
                boolean e = this.enabled;
                a |= composer.g(e);
                ConfigurationStructuredEditorActivity activity = this.activity;
                a |= composer.h(activity);
                e1.r_2 fs = (e1.r_2) formState;
                u0.v0_2 saveState = this.saveState;
                u0.v0_2 resetState = this.resetState;
                u0.v0_2 licenseSource = (u0.v0_2) this.licenseSource;
                Object local = composer.N();
                // Recreate the click action only when an input changed or nothing is remembered yet.
                if (a || local == u0.l_2.a) {
                    boolean enabled = this.enabled;
                    // Arguments are matched by position, not by name. saveState goes into the
                    // editor lambda's enabledState, enabled into readOnly, flagState into
                    // nameState, resetState into urlState, dataState into tagState, and
                    // licenseSource into pathState. Because of this, a click on the type-0 action
                    // sets saveState to false before navigating back.
                    ConfigurationEditorLambda wrapper =
                            new ConfigurationEditorLambda(
                                    saveState,
                                    nameState,
                                    valueState,
                                    fs,
                                    enabled,
                                    activity,
                                    flagState,
                                    resetState,
                                    dataState,
                                    licenseSource,
                                    0
                            );
                    composer.k0(wrapper);
                    // The new wrapper is used directly on this pass, so the button gets the action
                    // built from the current inputs.
                    local = wrapper;
                }
                Function0 t = (Function0) local;
                composer.p(false);
                r0.t3_2.i(t, null, false, null, null, null, EditorSlots.buttonContent, composer, 805306368, 510);
            }
            return Unit.INSTANCE;
        } else {
            u0.p_2 composer = (u0.p_2) composerRaw;
            if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                composer.T();
            } else {
                // As in type 0, composer.Z is called with a constant before the comparisons and
                // composer.p(false) after the action is read. Here only licenseSource, enabled,
                // nameState, activity, valueState and flagState decide whether the action is
                // rebuilt.
                composer.Z(686859328);
                ChuteConfigurationDocument info = (ChuteConfigurationDocument) licenseSource;
                boolean a = composer.h(info);
                boolean e = enabled;
                a |= composer.g(e);
                u0.v0_2 nameState = this.nameState;
                a |= composer.f(nameState);
                ConfigurationStructuredEditorActivity activity = this.activity;
                a |= composer.h(activity);
                u0.v0_2 valueState = this.valueState;
                a |= composer.f(valueState);
                u0.v0_2 flagState = this.flagState;
                a |= composer.f(flagState);
                ChuteConfigurationDocument licInfo = (ChuteConfigurationDocument) licenseSource;
                u0.v0_2 dataState = this.dataState;
                u0.v0_2 saveState = this.saveState;
                u0.v0_2 resetState = this.resetState;
                Object local = composer.N();
                // Recreate the click action only when an input changed or nothing is remembered yet.
                if (a || local == u0.l_2.a) {
                    boolean enabled = this.enabled;
                    ConfigurationLambda wrapper =
                            new ConfigurationLambda(
                                    dataState,
                                    licInfo,
                                    enabled,
                                    activity,
                                    nameState,
                                    valueState,
                                    flagState,
                                    saveState,
                                    resetState
                            );
                    composer.k0(wrapper);
                    local = wrapper;
                }
                Function0 t = (Function0) local;
                composer.p(false);
                ConfigurationDraft draft = (ConfigurationDraft) formState;
                // Unlike the click action, the panel content lambda is created anew on every pass
                // and is not stored through the composer.
                PanelContentLambda slot = new PanelContentLambda(7, draft);
                // The result of c1.k_2.d, given a constant, the new panel lambda and the composer,
                // is used as the button content in place of the fixed EditorSlots.buttonContent
                // that type 0 passes.
                r0.t3_2.i(t, null, false, null, null, null,
                        c1.k_2.d(-468745797, slot, composer), composer, 805306368, 510);
            }
            return Unit.INSTANCE;
        }
    }
}
