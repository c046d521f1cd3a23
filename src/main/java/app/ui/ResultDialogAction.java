/*
 * Click handler that calls ConfigEditorContent3.handleClose with the captured text-editor
 * activity, validation view model and state. Both mode branches are identical, so mode does not
 * change the behavior.
 */
package app.ui;

import app.editor.ContentValidationViewModel;
import com.calreza.chute.ConfigurationTextEditorActivity;
import functions.Function0;
import lang.Unit;
import runtime.MutableState;

public final class ResultDialogAction implements Function0 {
    public final ConfigurationTextEditorActivity activity;

    /**
     * Passed to handleClose as its third argument, after the activity and the view model.
     */
    public final MutableState state;
    public final ContentValidationViewModel viewModel;
    public final int mode;

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ContentValidationViewModel contentValidationViewModel = this.viewModel;
                MutableState mutableState = this.state;
                // The branch reads the current fields on every click, so the same three objects
                // are used each time the handler fires.
                ConfigEditorContent3.handleClose(this.activity, contentValidationViewModel, mutableState);
                break;
            default:
                ContentValidationViewModel contentValidationViewModel2 = this.viewModel;
                MutableState mutableState2 = this.state;
                ConfigEditorContent3.handleClose(this.activity, contentValidationViewModel2, mutableState2);
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * The constructor takes viewModel before state, which matches the order handleClose receives
     * them.
     */
    public ResultDialogAction(ConfigurationTextEditorActivity activity, ContentValidationViewModel viewModel, MutableState state, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.viewModel = viewModel;
        this.state = state;
    }
}
