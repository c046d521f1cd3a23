/*
 * Carries one boolean into either a share note or a VPN status card, picked by branch, when
 * invoked as a composable callback. Branch 0 shows the share note, while branch 1 and every other
 * value call the same status card, so only 0 changes the output.
 */
package app.animation;

import app.util2.DashboardUi;
import app.util2.TrafficUiKt;

import functions.Function2;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class ToggleFlagLambda implements Function2 {
    public final int branch;
    public final boolean flag;

    /**
     * The middle int is not stored.
     */
    public ToggleFlagLambda(boolean flag, int i, int branch) {
        this.branch = branch;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Composer c2 = (Composer) c;
        ((Integer) i).intValue();
        switch (branch) {
            case 0: {
                // These callees take their flags first and the boolean last, after the composer.
                TrafficUiKt.showShareNote(ComposeUtils.updateChangedFlags(1), c2, flag);
                return Unit.INSTANCE;
            }
            case 1: {
                DashboardUi.vpnStatusCard(ComposeUtils.updateChangedFlags(1), c2, flag);
                return Unit.INSTANCE;
            }
            default: {
                DashboardUi.vpnStatusCard(ComposeUtils.updateChangedFlags(1), c2, flag);
                return Unit.INSTANCE;
            }
        }
    }
}
