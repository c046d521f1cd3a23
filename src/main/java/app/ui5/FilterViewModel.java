/*
 * Holds four mutable filter inputs and merges them into one CombinedFlow. The inputs are the
 * search text (starting empty), a type (starting at FilterState.ALL), a status (from
 * SingletonHolder.instance) and the tag set passed in. The constructor then gets or creates the
 * view model's coroutine scope and launches a FilterCollector in it, so collection starts as soon
 * as the object exists.
 */
package app.ui5;

import androidx.lifecycle.ViewModel;

import app.diagnostics.AppDiagnostics;

import java.util.Set;

import app.datastore.FilterCollector;

public final class FilterViewModel extends ViewModel {
    public final AppDiagnostics repository;
    public final pi.MutableFlowState queryFlow;
    public final pi.MutableFlowState typeFlow;
    public final pi.MutableFlowState statusFlow;
    public final pi.MutableFlowState tagsFlow;
    public final pi.CombinedFlow combinedState;
    public final pi.MutableFlowState queryPublished;
    public final pi.MutableFlowState typePublished;
    public final pi.MutableFlowState statusPublished;
    public final pi.MutableFlowState tagsPublished;

    public FilterViewModel(AppDiagnostics appDiagnostics, Set set) {
        FilterState filterState = FilterState.ALL;
        this.repository = appDiagnostics;
        this.statusFlow = pi.FlowUtils.create(SingletonHolder.instance);
        this.queryFlow = pi.FlowUtils.create("");
        this.typeFlow = pi.FlowUtils.create(filterState);
        this.tagsFlow = pi.FlowUtils.create(set);
        // Each published field holds the same object as its backing flow, not a copy. A write
        // through either name is seen through both.
        this.statusPublished = statusFlow;
        this.queryPublished = queryFlow;
        this.typePublished = typeFlow;
        this.tagsPublished = tagsFlow;
        SearchFilter2 searchFilter = new SearchFilter2(5, null);
        // The order status, query, type, tags is the order in which CombinedFlow receives the
        // sources. The 4 passed with the array equals its length.
        pi.FlowSource[] flows = {this.statusPublished, this.queryPublished, this.typePublished, this.tagsPublished};
        this.combinedState = new pi.CombinedFlow(flows, 4, searchFilter);
        ensureScope();
    }

    public final void ensureScope() {
        d5.CoroutineScopeHolder coroutineScopeHolder;
        // Lookup and creation run under one lock, so callers passing through this block share one
        // holder rather than each adding their own under the key.
        synchronized (androidx.lifecycle.t0_2.d) {
            coroutineScopeHolder = (d5.CoroutineScopeHolder) getCloseable("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY");
            if (coroutineScopeHolder == null) {
                // Falls back to the empty context when no main dispatcher is available.
                sh.ExecutionContext mainCoroutineContext = sh.EmptyExecutionContext.INSTANCE;
                try {
                    ti.SchedulerDispatcher defaultDispatcher = mi.DispatcherProvider.defaultDispatcher;
                    mainCoroutineContext = ri.MainDispatcherHolder.dispatcher.immediate;
                } catch (nh.MissingImplementationError | IllegalStateException unused) {
                }
                coroutineScopeHolder = new d5.CoroutineScopeHolder(mainCoroutineContext.plus(mi.CoroutineBuilders.newSupervisorJob()));
                // addCloseable ties the holder to this ViewModel, so it is closed when the
                // ViewModel is cleared.
                addCloseable("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY", coroutineScopeHolder);
            }
        }
        // Each call launches another FilterCollector, even when the scope already existed. The
        // constructor is the only caller shown.
        mi.CoroutineBuilders.launch(coroutineScopeHolder, null, null, new FilterCollector(this, null, 21), 3);
    }
}
