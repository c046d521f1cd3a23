package app.license;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import qi.j0_2;

public abstract class StateHolders {
    public static final MutableStateFlow emptyState;
    public static final j0_2 stateFlow;

    static {
        // The flow starts at null, so collectors must handle null before any value is set.
        MutableStateFlow flow = StateFlowKt.MutableStateFlow(null);
        emptyState = flow;
        stateFlow = new j0_2(flow);
    }

}
