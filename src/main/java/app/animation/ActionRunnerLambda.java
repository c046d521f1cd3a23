/*
 * Holds a name, two untyped arguments and two flag words, and on invoke passes them to one of four
 * composable functions selected by branch, together with the Composer taken from the first
 * argument. What first and second must be depends on branch. A caller therefore has to pair each
 * branch with matching objects, or the casts in invoke throw ClassCastException when the lambda
 * runs. The flag word bits has its lowest bit set before updateChangedFlags, while extraBits is
 * passed through unchanged.
 */
package app.animation;

import app.ui6.LinkConnector;
import app.util2.DashComposables;
import app.util2.DashboardUi;
import app.util2.UiComponents;
import app.license.LicenseUiKt;

import composable.ContentLambda;

import functions.Function2;
import functions.Thunk;

import ui.Modifier2;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class ActionRunnerLambda implements Function2 {
    public final int branch;
    public final String name;
    /**
     * Read per branch as a LinkConnector, a Function2 icon, a title String or a Thunk.
     */
    public final Object first;
    /**
     * Read as a ContentLambda for branches 0 and 1, a String for branch 2 and a Modifier2
     * otherwise.
     */
    public final Object second;
    public final int bits;
    public final int extraBits;

    public ActionRunnerLambda(String name, Object first, Object second, int bits, int extraBits, int branch) {
        this.branch = branch;
        this.name = name;
        this.first = first;
        this.second = second;
        this.bits = bits;
        this.extraBits = extraBits;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Unit unit = Unit.INSTANCE;
        switch (branch) {
            case 0: {
                LinkConnector href = (LinkConnector) first;
                ContentLambda children = (ContentLambda) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                UiComponents.TitledGroup(name, href, children, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                break;
            }
            case 1: {
                Function2 icon = (Function2) first;
                ContentLambda trailing = (ContentLambda) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                DashboardUi.sectionHeader(name, icon, trailing, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                break;
            }
            case 2: {
                String title = (String) first;
                String count = (String) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                DashComposables.HeaderValueLine(name, title, count, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                break;
            }
            // Any branch other than 0 to 2 lands here, so first must be a Thunk and second a
            // Modifier2.
            default: {
                Thunk badgeOnClick = (Thunk) first;
                Modifier2 badge = (Modifier2) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                LicenseUiKt.showProBanner(name, badgeOnClick, badge, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                break;
            }
        }
        return unit;
    }
}
