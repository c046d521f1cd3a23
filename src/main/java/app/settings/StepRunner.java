/*
 * Opens one of eight editor dialogs inside a composition. The variant fixed at construction
 * chooses the dialog, and the same text, action thunk and callback are passed to whichever dialog
 * is chosen.
 */
package app.settings;

import app.util2.HeaderRewriteEditor;
import app.util2.HostEditDialogs;
import app.util2.MockDataDialogs;
import app.util2.ProxyPanel;
import app.util2.UrlRewriteEditorKt;
import core.Unit;
import functions.Function1;
import functions.Function2;
import functions.Thunk;
import runtime.ComposeUtils;
import runtime.Composer;

public final class StepRunner implements Function2 {
    public final int variant;
    public final Thunk action;
    public final Function1 callback;
    public final String text;

    /**
     * Only the last int becomes the variant; the text, thunk and callback are stored as given.
     */
    public StepRunner(String str, Thunk thunk, Function1 function1, int i, int i2) {
        this.variant = i2;
        this.text = str;
        this.action = thunk;
        this.callback = function1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be the current Composer, or the cast throws ClassCastException.
        Composer composer = (Composer) obj;
        String str = this.text;
        Thunk thunk = this.action;
        Function1 function1 = this.callback;
        switch (this.variant) {
            case 0:
                // Every branch passes the same arguments in the same order, plus the flags from
                // ComposeUtils.changedFlags(1). A dialog added here must accept that same
                // signature.
                ProxyPanel.show(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            case 1:
                RuleEditDialogKt.showRuleEditDialog(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            case 2:
                HeaderRewriteEditor.HeaderRewriteEditorDialog(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            case 3:
                HostEditDialogs.editHostDialog(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            case 4:
                MockDataDialogs.showMockEditor(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            case 5:
                NetworkSelectorDialogKt.NetworkSelectorDialog(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            case 6:
                ScriptEditorDialogKt.ScriptEditor(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
            // Variant 7 and any unmatched number open the URL rewrite editor.
            default:
                UrlRewriteEditorKt.RewriteEditor(str, thunk, function1, composer, ComposeUtils.changedFlags(1));
                return Unit.INSTANCE;
        }
    }
}
