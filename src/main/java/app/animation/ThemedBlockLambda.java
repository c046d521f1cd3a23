/*
 * Captures a modifier, a duration, an enabled flag and a list, and when invoked with a Composer
 * draws an item group from them, with flags always built from the constant 1.
 */
package app.animation;

import app.util2.ItemGroupComponents;

import functions.Function2;

import ui.Modifier2;

import java.util.List;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
public final class ThemedBlockLambda implements Function2 {
    public final Modifier2 owner;
    public final long durationMillis;
    public final boolean enabled;
    public final List items;

    /**
     * The trailing int is not stored, so it has no effect on rendering.
     */
    public ThemedBlockLambda(Modifier2 owner, long durationMillis, boolean enabled, List items, int i) {
        this.owner = owner;
        this.durationMillis = durationMillis;
        this.enabled = enabled;
        this.items = items;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Composer c2 = (Composer) c;
        ((Integer) i).intValue();
        ItemGroupComponents.showItemGroup(owner, durationMillis, enabled, items, c2, ComposeUtils.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
