/*
 * Defers a call to ConfigEditorLambda.handleClose with a captured activity, editor view model and
 * state holder. The call runs once each time invoke is called.
 */
package app.ui5;

import app.editor.ContentEditorViewModel;

import com.calreza.chute.ConfigurationTextEditorActivity;

public final class EditorSaveAction implements ci.a_2 {
    public final int mode;
    public final ConfigurationTextEditorActivity activity;
    public final ContentEditorViewModel editor;
    public final u0.v0_2 state;

    /**
     * The int i is stored as mode without any check. A value of 0 takes the first branch and any
     * other value takes the default branch, but both branches pass the same three fields in the
     * same order.
     */
    public EditorSaveAction(ConfigurationTextEditorActivity activity, ContentEditorViewModel editor, u0.v0_2 state, int i) {
        this.mode = i;
        this.activity = activity;
        this.editor = editor;
        this.state = state;
    }

    @Override // ci.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ContentEditorViewModel contentEditorViewModel = this.editor;
                u0.v0_2 mutableState = this.state;
                ConfigEditorLambda.handleClose(this.activity, contentEditorViewModel, mutableState);
                break;
            default:
                ContentEditorViewModel contentEditorViewModel2 = this.editor;
                u0.v0_2 mutableState2 = this.state;
                ConfigEditorLambda.handleClose(this.activity, contentEditorViewModel2, mutableState2);
                break;
        }
        return nh.x_2.a;
    }
}
