/*
 * Function0 that writes a fixed value into one MutableState chosen at construction, with kind
 * selecting the value. Most kinds write Boolean.FALSE, Boolean.TRUE, null or a DatabaseType
 * directly. Two kinds instead call ComposeContentLambda helpers with false.
 */
package app.ui5;

import app.binding.ComposeContentLambda;
import app.chute.core.DatabaseType;
import ci.Function0;
import nh.Unit;
import u0.MutableState;

public final class StateResetAction implements Function0
{
    public final int kind;
    public final MutableState state;

    public StateResetAction(MutableState mutableState, int kind)
    {
        this.kind = kind;
        this.state = mutableState;
    }

    @Override
    public final Object invoke()
    {
        int kind = this.kind;
        MutableState state = this.state;
        // Values by kind: FALSE for 0, 6 to 8, 13 to 20, 25, 26, and any kind above 28 or below 0.
        // TRUE only for 5. null for 1 to 4, 9 to 12, 23 and 28. GEOIP for 21 and IPASN for 22.
        switch (kind) {
            case 0:state.setValue(Boolean.FALSE);break;
            case 1:state.setValue(null);break;
            case 2:state.setValue(null);break;
            case 3:state.setValue(null);break;
            case 4:state.setValue(null);break;
            case 5:state.setValue(Boolean.TRUE);break;
            case 6:state.setValue(Boolean.FALSE);break;
            case 7:state.setValue(Boolean.FALSE);break;
            case 8:state.setValue(Boolean.FALSE);break;
            case 9:state.setValue(null);break;
            case 10:state.setValue(null);break;
            case 11:state.setValue(null);break;
            case 12:state.setValue(null);break;
            case 13:state.setValue(Boolean.FALSE);break;
            case 14:state.setValue(Boolean.FALSE);break;
            case 15:state.setValue(Boolean.FALSE);break;
            case 16:state.setValue(Boolean.FALSE);break;
            case 17:state.setValue(Boolean.FALSE);break;
            case 18:state.setValue(Boolean.FALSE);break;
            case 19:state.setValue(Boolean.FALSE);break;
            case 20:state.setValue(Boolean.FALSE);break;
            case 21:state.setValue(DatabaseType.GEOIP);break;
            case 22:state.setValue(DatabaseType.IPASN);break;
            case 23:state.setValue(null);break;
            // Kinds 24 and 27 do not call setValue. They pass the state and false to setSwitchOn
            // and setDialogShown respectively.
            case 24:ComposeContentLambda.setSwitchOn(state, false);break;
            case 25:state.setValue(Boolean.FALSE);break;
            case 26:state.setValue(Boolean.FALSE);break;
            case 27:ComposeContentLambda.setDialogShown(state, false);break;
            case 28:state.setValue(null);break;
            default:state.setValue(Boolean.FALSE);break;
        }
        // Every kind returns Unit.INSTANCE. For the direct writes, calling invoke again stores the
        // same value again.
        return Unit.INSTANCE;
    }
}
