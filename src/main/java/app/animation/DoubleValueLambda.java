/*
 * Wraps a double and a Modifier2 so that the usage bar can be drawn through a two-argument
 * composable callback, with flags always built from the constant 1.
 */
package app.animation;

import app.util2.TrafficUiKt;

import functions.Function2;

import ui.Modifier2;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
public final class DoubleValueLambda implements Function2 {
    public final double amount;
    public final Modifier2 owner;

    /**
     * The int argument is not stored and has no effect on drawing.
     */
    public DoubleValueLambda(double amount, Modifier2 owner, int i) {
        this.amount = amount;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Composer c2 = (Composer) c;
        ((Integer) i).intValue();
        TrafficUiKt.showUsageBar(amount, owner, c2, ComposeUtils.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
