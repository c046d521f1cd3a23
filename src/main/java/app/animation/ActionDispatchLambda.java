/*
 * Adapts a stored no-argument action into a two-argument composable callback. invoke takes the
 * Composer from its first argument, checks that the second unboxes as an Integer, and forwards the
 * action to one of three UI functions chosen by branch. Branch 0 shows the traffic dialog with
 * flags from 7, branch 1 registers a back handler, and any other value shows the back button.
 */
package app.animation;

import app.ui5.NavigationBar;
import app.util2.OnboardWizardScreens;
import app.util2.TrafficUiKt;

import functions.Function2;
import functions.Thunk;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class ActionDispatchLambda implements Function2 {
    public final int branch;
    public final Thunk action;

    /**
     * The first argument i is not stored, so only branch and action affect invoke.
     */
    public ActionDispatchLambda(int i, int branch, Thunk action) {
        this.branch = branch;
        this.action = action;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Composer c2 = (Composer) c;
        ((Integer) i).intValue();
        switch (branch) {
            case 0: {
                TrafficUiKt.showTrafficDialog(action, c2, ComposeUtils.updateChangedFlags(7));
                return Unit.INSTANCE;
            }
            case 1: {
                OnboardWizardScreens.RegisterBackHandler(action, c2, ComposeUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            // Any value other than 0 and 1, negatives included, reaches this case.
            default: {
                NavigationBar.showBackButton(action, c2, ComposeUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
        }
    }
}
