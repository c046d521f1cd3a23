/*
 * Routes a composition call to one of three section renderers picked by a variant fixed at
 * construction, passing the same draft and callback to whichever renderer runs.
 */
package app.proxy.editor;

import app.config.StructuredConfigDraft;
import app.ui3.ActionRunnerD;
import app.ui3.DraftUi;
import app.ui3.WireGuardSectionsKt;
import di.Function1;
import di.Function2;
import oh.Unit;
import u0.Composer;

public final class ActionDispatcher implements Function2 {
    public final StructuredConfigDraft context;
    public final Function1 callback;
    /**
     * Selects the renderer: 0 draws the dump section, 1 runs the actions, and any other value,
     * negative included, falls through to the WireGuard sections.
     */
    public final int variant;

    public ActionDispatcher(StructuredConfigDraft draft, Function1 levelCallback, int i, int i2) {
        this.variant = i2;
        this.context = draft;
        this.callback = levelCallback;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int changed;
        int i = this.variant;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                changed = u0.b_2.A(1);
                DraftUi.DumpSection(this.context, this.callback, composer, changed);
                break;
            case 1:
                changed = u0.b_2.A(1);
                ActionRunnerD.runActions(this.context, this.callback, composer, changed);
                break;
            default:
                changed = u0.b_2.A(1);
                WireGuardSectionsKt.renderWireGuardSections(this.context, this.callback, composer, changed);
        }
        return Unit.a;
    }
}
