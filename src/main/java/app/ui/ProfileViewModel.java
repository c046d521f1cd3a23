package app.ui;

import java.util.Set;

import androidx.lifecycle.ViewModel;
import context.CoroutineContext;
import context.EmptyCoroutineContext;
import core.NotImplementedError;
import coroutines.CoroutineBuilders;
import app.diagnostics.DiagnosticsReporter;
import dispatchers.MainDispatcherLoader;
import flow.CombinedFlow;
import flow.Flow;
import flow.MutableStateFlowImpl;
import flow.StateFlows;
import scopes.CloseableCoroutineScope;

public final class ProfileViewModel extends ViewModel {

    public final DiagnosticsReporter diagnosticsReporter;

    public final MutableStateFlowImpl itemState;

    public final MutableStateFlowImpl queryState;

    public final MutableStateFlowImpl filterState;

    public final MutableStateFlowImpl selectedKeysState;

    public final MutableStateFlowImpl item;

    public final MutableStateFlowImpl query;

    public final MutableStateFlowImpl filter;

    public final MutableStateFlowImpl selectedKeys;

    public final CombinedFlow uiState;

    public ProfileViewModel(DiagnosticsReporter diagnosticsReporter, Set set) {
        this.diagnosticsReporter = diagnosticsReporter;
        // Starts with no item, an empty query, the ALL filter and the given selected keys.
        MutableStateFlowImpl itemFlow = StateFlows.create(NoneItem.INSTANCE);
        this.itemState = itemFlow;
        MutableStateFlowImpl queryFlow = StateFlows.create("");
        this.queryState = queryFlow;
        MutableStateFlowImpl filterFlow = StateFlows.create(ChoiceOption.ALL);
        this.filterState = filterFlow;
        MutableStateFlowImpl selectedKeysFlow = StateFlows.create(set);
        this.selectedKeysState = selectedKeysFlow;
        // These fields point to the same flows as the *State fields, so a write through either one
        // reaches uiState.
        this.item = itemFlow;
        this.query = queryFlow;
        this.filter = filterFlow;
        this.selectedKeys = selectedKeysFlow;
        ProfileStateCombiner combiner = new ProfileStateCombiner(5, null);
        // uiState is rebuilt from the four flows above.
        this.uiState = new CombinedFlow(new Flow[]{this.item, this.query, this.filter, this.selectedKeys}, 4, combiner);
        // Called from the constructor, so the background task is already running once the model
        // exists.
        start();
    }

    public final void start() {
        CloseableCoroutineScope scope;
        // Held so that concurrent callers create and register at most one scope under the key.
        synchronized (androidx.lifecycle.q0_2.d) {
            scope = (CloseableCoroutineScope) getCloseable("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY");
            if (scope == null) {
                CoroutineContext dispatcherContext = EmptyCoroutineContext.INSTANCE;
                try {
                    // Prefers the immediate main dispatcher. If none is available, the empty
                    // context is kept.
                    dispatcherContext = MainDispatcherLoader.dispatcher.immediate;
                } catch (NotImplementedError | IllegalStateException ignored) {
                    // No main dispatcher available; keep the empty context.
                }
                // A supervisor job lets one failing child fail without cancelling the scope or its
                // other children.
                scope = new CloseableCoroutineScope(dispatcherContext.plus(CoroutineBuilders.supervisorJob()));
                // Registered as a closeable so the scope is closed when the ViewModel is cleared.
                addCloseable("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY", scope);
            }
        }
        // Each call launches another task, so calling start again runs a second copy in the same
        // scope.
        CoroutineBuilders.launch(scope, null, null, new ProfileViewModelTask(this, null, 0), 3);
    }
}
