/*
 * Renders a titled provider list editor for a composer, choosing one of two editor implementations
 * by a variant code and forwarding the title, the items and both callbacks.
 */
package app.settings;

import app.util2.ProviderEditorKt;
import app.util2.ProviderUi;
import ci.a_2;
import ci.c_2;
import ci.e_2;
import nh.x_2;
import u0.b_2;
import u0.p_2;

import java.util.List;

public final class PipelineRunner implements e_2 {
    public final int variant;
    /**
     * Held as Object and cast back to List in invoke; the constructor only accepts a List.
     */
    public final Object $items;
    public final a_2 $onItemsChange;
    public final c_2 $onOpenImport;
    public final String $title;

    public PipelineRunner(String title, List items, a_2 onItemsChange, c_2 onOpenImport, int changed, int variant) {
        this.variant = variant;
        this.$title = title;
        this.$items = items;
        this.$onItemsChange = onItemsChange;
        this.$onOpenImport = onOpenImport;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedFlags) {
        // Variant 0 calls ProviderEditorKt.ProviderEditor; every other value, negatives included,
        // calls ProviderUi.renderProviderEditor with the same arguments, and the second invoke
        // argument is not used.
        switch (this.variant) {
            case 0: {
                p_2 composer = (p_2) composerObject;
                int changed = b_2.C(1);
                ProviderEditorKt.ProviderEditor(this.$title, (List) this.$items, this.$onItemsChange, this.$onOpenImport, composer, changed);
                return x_2.a;
            }
            default: {
                p_2 composer = (p_2) composerObject;
                int changed = b_2.C(1);
                ProviderUi.renderProviderEditor(this.$title, (List) this.$items, this.$onItemsChange, this.$onOpenImport, composer, changed);
                return x_2.a;
            }
        }
    }
}
