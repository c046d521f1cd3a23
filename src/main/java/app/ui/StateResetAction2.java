/*
 * Writes one fixed value into a shared state holder when invoked, chosen by mode. The value is
 * false, true, null, one of three Screen values or one of two GeoIpSource values; otherwise the
 * holder goes to RuleEditDialog.setStateValue with false. mode is fixed at construction, and
 * valueState is the only state the action touches. The type of value written depends on mode, so
 * the same holder receives a Boolean, null, a Screen or a GeoIpSource depending on which mode the
 * caller chose.
 */
package app.ui;

import app.chute.core.GeoIpSource;
import app.ui3.RuleEditDialog;
import di.Function0;
import oh.Unit;

public final class StateResetAction2 implements Function0 {
    /**
     * Every value from 0 to 28 has its own case; 29 or any other value goes to default.
     */
    public final int mode;
    public final u0.v0_2 valueState;

    public StateResetAction2(u0.v0_2 valueState, int mode) {
        this.mode = mode;
        this.valueState = valueState;
    }

    @Override
    public final Object invoke() {
        // Grouped by value: false for 0, 1, 2, 3, 8, 9, 10, 16, 17, 21, 22, 23 and 28; true for
        // 11, 13, 15, 26 and 27; null for 6, 18, 19, 20, 24 and 25.
        switch (this.mode) {
            case 10:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 6:
                this.valueState.setValue(null);
                break;
            case 7:
                // The Screen values go to mode 7 (Main), 12 (Activation) and 14 (Bind).
                this.valueState.setValue(Screen.Main);
                break;
            case 22:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 8:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 27:
                this.valueState.setValue(Boolean.TRUE);
                break;
            case 23:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 3:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 11:
                this.valueState.setValue(Boolean.TRUE);
                break;
            case 25:
                this.valueState.setValue(null);
                break;
            case 18:
                this.valueState.setValue(null);
                break;
            case 15:
                this.valueState.setValue(Boolean.TRUE);
                break;
            case 9:
                this.valueState.setValue(Boolean.FALSE);
                break;
            // default sits among the cases but runs only for a mode that has no case, and its
            // break stops it from falling into case 1.
            default:
                RuleEditDialog.setStateValue(this.valueState, false);
                break;
            case 1:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 24:
                this.valueState.setValue(null);
                break;
            case 19:
                this.valueState.setValue(null);
                break;
            case 21:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 16:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 5:
                // Modes 5 and 4 select the GeoIpSource constants IPASN and GEOIP.
                this.valueState.setValue(GeoIpSource.IPASN);
                break;
            case 13:
                this.valueState.setValue(Boolean.TRUE);
                break;
            case 28:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 20:
                this.valueState.setValue(null);
                break;
            case 26:
                this.valueState.setValue(Boolean.TRUE);
                break;
            case 12:
                this.valueState.setValue(Screen.Activation);
                break;
            case 17:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 14:
                this.valueState.setValue(Screen.Bind);
                break;
            case 4:
                this.valueState.setValue(GeoIpSource.GEOIP);
                break;
            case 2:
                this.valueState.setValue(Boolean.FALSE);
                break;
            case 0:
                this.valueState.setValue(Boolean.FALSE);
                break;
        }
        return Unit.a;
    }
}
