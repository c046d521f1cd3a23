/*
 * When invoked, makes one of two calls to StructuredEditorContent.navigateBack with state holders
 * and the editor activity captured at construction, then returns Unit. Type 0 passes true as the
 * last argument and type 1 passes false; any type other than 0 behaves as type 1.
 */
package app.ui5;

import com.calreza.chute.ConfigurationStructuredEditorActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Actions of the structured configuration editor.
 * Type 0: clears {@code enabledState} and calls navigateBack with {@code true}.
 * Type 1: calls navigateBack with {@code false}.
 */
public final class ConfigurationEditorLambda implements Function0 {

    public final ConfigurationStructuredEditorActivity activity;
    public final boolean readOnly;
    public final u0.v0_2 enabledState;
    public final u0.v0_2 valueState;
    public final u0.v0_2 editState;
    public final u0.v0_2 nameState;
    public final u0.v0_2 urlState;
    public final u0.v0_2 tagState;
    public final u0.v0_2 pathState;
    public final e1.r_2 formState;
    /**
     * Chosen by the caller; ConfigurationComposeLambda passes 0.
     */
    public final int type;

    public ConfigurationEditorLambda(
            u0.v0_2 enabledState,
            u0.v0_2 valueState,
            u0.v0_2 editState,
            e1.r_2 formState,
            boolean readOnly,
            ConfigurationStructuredEditorActivity activity,
            u0.v0_2 nameState,
            u0.v0_2 urlState,
            u0.v0_2 tagState,
            u0.v0_2 pathState,
            int type
    ) {
        this.type = type;
        this.enabledState = enabledState;
        this.valueState = valueState;
        this.editState = editState;
        this.formState = formState;
        this.readOnly = readOnly;
        this.activity = activity;
        this.nameState = nameState;
        this.urlState = urlState;
        this.tagState = tagState;
        this.pathState = pathState;
    }

    @Override
    public Object invoke() {
        if (type == 0) {
            // Writing false first means navigateBack already sees enabledState cleared when it
            // runs.
            Boolean b = Boolean.FALSE;
            u0.v0_2 fs = enabledState;
            fs.setValue(b);
            e1.r_2 fa = formState;
            u0.v0_2 ref6 = pathState;
            // Type 0 passes enabledState third, after valueState and editState, while type 1
            // passes it first. All the other arguments keep the same positions.
            StructuredEditorContent.navigateBack(
                    valueState, editState, fs, fa, readOnly,
                    activity, nameState, urlState, tagState, ref6, true);
        } else {
            u0.v0_2 rs = pathState;
            e1.r_2 fa = formState;
            StructuredEditorContent.navigateBack(
                    enabledState, valueState, editState, fa, readOnly,
                    activity, nameState, urlState, tagState, rs, false);
        }
        return Unit.INSTANCE;
    }
}
