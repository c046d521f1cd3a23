/*
 * Collects a flow and calls activity.refreshState() for each value it receives. It returns Unit
 * without suspending, so the continuation goes unused. kind sets which value type is expected.
 */
package app.ui5;

import app.callbacks2.McpRunState;
import app.chute.core.ChuteRuntimeSnapshot;
import com.calreza.chute.ControlPanelActivity;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Flow collector that refreshes the control panel on every emitted value.
 */
public final class ControlPanelCallback implements FlowCollector {

    public final ControlPanelActivity activity;
    public final int kind;

    public ControlPanelCallback(ControlPanelActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        switch (kind) {
            case 0: {
                // Kind 0 expects a ChuteRuntimeSnapshot; any other value throws ClassCastException
                // before the refresh.
                ChuteRuntimeSnapshot snapshot = (ChuteRuntimeSnapshot) value;
                int tabIndex = ControlPanelActivity.DEFAULT_TAB_INDEX;
                this.activity.refreshState();
                Unit u = Unit.INSTANCE;
                return u;
            }
            case 1: {
                // Kind 1 expects a McpRunState; the value is not read any further.
                McpRunState runState = (McpRunState) value;
                int tabIndex = ControlPanelActivity.DEFAULT_TAB_INDEX;
                this.activity.refreshState();
                Unit u = Unit.INSTANCE;
                return u;
            }
            // Any other kind expects a Number, whose long value is read and discarded. A null
            // value throws before the refresh.
            default: {
                ((Number) value).longValue();
                int tabIndex = ControlPanelActivity.DEFAULT_TAB_INDEX;
                this.activity.refreshState();
                Unit u = Unit.INSTANCE;
                return u;
            }
        }
    }
}
