/*
 * Forwards values from a flow to the control panel. Each emitted item, a runtime snapshot for kind
 * 0 or a run state for any other kind, only triggers the activity's refreshState, and the item
 * itself is not passed on. Emission completes at once with Unit.
 */
package app.ui;

import app.chute.core.RuntimeSnapshot;
import app.coroutines.Continuation;
import app.coroutines.flow.FlowCollector;
import app.stdlib.Unit;
import app.vpn2.RunState;
import com.calreza.chute.ControlPanelActivity;

public final class ControlPanelFlowCollector implements FlowCollector {
    public final ControlPanelActivity activity;

    public final int kind;

    public ControlPanelFlowCollector(ControlPanelActivity controlPanelActivity, int i) {
        this.kind = i;
        this.activity = controlPanelActivity;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        ControlPanelActivity controlPanelActivity = this.activity;
        switch (i) {
            case 0:
                // The cast checks the item type for this kind; a value of another type raises
                // ClassCastException before refreshState runs.
                RuntimeSnapshot runtimeSnapshot = (RuntimeSnapshot) obj;
                int i2 = ControlPanelActivity.initialFlag;
                controlPanelActivity.refreshState();
                return unit;
            default:
                RunState runState = (RunState) obj;
                int i3 = ControlPanelActivity.initialFlag;
                controlPanelActivity.refreshState();
                return unit;
        }
    }
}
