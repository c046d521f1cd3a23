/*
 * Holds one MutableStateFlow that starts as null. Writers update emptyState, while readers take
 * stateFlow, a read-only view that always shows the same value.
 */
package app.license;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlow;

public abstract class StateHolders {
    public static final MutableStateFlow emptyState;
    public static final StateFlow stateFlow;

    static {
        MutableStateFlow flow = StateFlowKt.MutableStateFlow(null);
        emptyState = flow;
        stateFlow = FlowKt.asStateFlow(flow);
    }

}
