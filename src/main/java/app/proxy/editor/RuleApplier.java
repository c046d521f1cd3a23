/*
 * Draws either the DNS sections or the MITM section content in a composer, picked by a variant
 * fixed at construction, and passes the same draft, callback and supplier to either one.
 */
package app.proxy.editor;

import app.config.StructuredConfigDraft;
import app.ui3.DnsSectionsKt;
import app.ui3.MitmSectionScreen;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;
import u0.Composer;

public final class RuleApplier implements Function2 {
    public final StructuredConfigDraft context;
    public final Function1 callback;
    public final Function0 supplier;
    /**
     * 0 selects the DNS sections; every other value, negative included, selects the MITM content.
     */
    public final int variant;

    public RuleApplier(StructuredConfigDraft draft, Function1 levelCallback, Function0 widthCallback, int i, int i2) {
        this.variant = i2;
        this.context = draft;
        this.callback = levelCallback;
        this.supplier = widthCallback;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int changed;
        int i = this.variant;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                // Both branches pass the same changed value, derived from 1, so the variant only
                // decides which screen is drawn.
                changed = u0.b_2.A(1);
                DnsSectionsKt.renderDnsSections(this.context, this.callback, this.supplier, composer, changed);
                break;
            default:
                changed = u0.b_2.A(1);
                MitmSectionScreen.MitmSectionContent(this.context, this.callback, this.supplier, composer, changed);
        }
        return Unit.a;
    }
}
