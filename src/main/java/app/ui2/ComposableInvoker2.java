/*
 * Captures the arguments of one of two composables at construction, so that the call can be
 * replayed later with only a Composer. Index 0 treats subject as a ComposeState and content as a
 * ContentLambda, then calls OptionStringAppender.append. Every other index treats them as a String
 * and a Function1, then calls PolicyEditor. Both branches forward the two thunks and defaults in
 * the same positions.
 */
package app.ui2;

import app.util2.PolicyEditorKt;
import composition.ContentLambda;
import core.BlockOptions;
import core.Unit;
import functions.Function1;
import functions.Function2;
import functions.Thunk;
import runtime.ComposeState;
import runtime.ComposeUtils;
import runtime.Composer;

public final class ComposableInvoker2 implements Function2 {
    public final int switchIndex;
    public final Object subject;
    public final Thunk primaryAction;
    public final Thunk secondaryAction;
    public final BlockOptions content;
    public final int changed;
    public final int defaults;

    /**
     * The selector is the last constructor argument but is stored first; i5 becomes changed and i6
     * becomes defaults.
     */
    public ComposableInvoker2(Object obj, Thunk thunk, Thunk thunk2, BlockOptions blockOptions, int i5, int i6, int i7) {
        this.switchIndex = i7;
        this.subject = obj;
        this.primaryAction = thunk;
        this.secondaryAction = thunk2;
        this.content = blockOptions;
        this.changed = i5;
        this.defaults = i6;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.switchIndex) {
            case 0:
                ComposeState composeState = (ComposeState) this.subject;
                ContentLambda contentLambda = (ContentLambda) this.content;

                // changed | 1 sets the lowest flag bit before ComposeUtils.updateChangedFlags
                // adjusts the value. The second invoke argument is ignored in both branches.
                OptionStringAppender.append(composeState, primaryAction, secondaryAction, contentLambda, (Composer) obj, ComposeUtils.updateChangedFlags(changed | 1), defaults);
                return Unit.INSTANCE;
            default:
                String str = (String) this.subject;
                Function1 function1 = (Function1) this.content;

                PolicyEditorKt.PolicyEditor(str, primaryAction, secondaryAction, function1, (Composer) obj, ComposeUtils.updateChangedFlags(changed | 1), defaults);
                return Unit.INSTANCE;
        }
    }
}
