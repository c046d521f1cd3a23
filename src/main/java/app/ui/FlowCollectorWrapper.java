/*
 * Wraps an upstream Flow so that collecting it sends each value through a SuspendDispatcher built
 * around the downstream collector. Index 0 and index 1 give the dispatcher those modes, and any
 * other index gives mode 2. The upstream is collected anew on each collect call.
 */
package app.ui;

import oh.Unit;
import qi.Flow;
import qi.FlowCollector;
import app.coroutines.Continuation;
import uh.CoroutineSingletons;

public final class FlowCollectorWrapper implements Flow {
    public final int index;
    public final Flow $this_unsafeTransform;

    /**
     * The upstream is stored as a Flow, so qi.j0_2 must be a Flow subtype.
     */
    public FlowCollectorWrapper(qi.j0_2 upstream, int i2) {
        this.index = i2;
        this.$this_unsafeTransform = upstream;
    }

    @Override
    public final Object collect(FlowCollector flowCollector, Continuation continuation) {
        Flow flow2;
        switch (this.index) {
            case 0:
                flow2 = this.$this_unsafeTransform;
                SuspendDispatcher suspendDispatcher = new SuspendDispatcher(flowCollector, 0);
                Object objCollect = flow2.collect(suspendDispatcher, continuation);
                // If the upstream collect suspended, its COROUTINE_SUSPENDED marker is returned
                // unchanged so the caller suspends too; any other completion value is replaced
                // with Unit.
                return objCollect != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : objCollect;
            case 1:
                flow2 = this.$this_unsafeTransform;
                SuspendDispatcher suspendDispatcher2 = new SuspendDispatcher(flowCollector, 1);
                Object objCollect2 = flow2.collect(suspendDispatcher2, continuation);
                return objCollect2 != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : objCollect2;
            default:
                flow2 = this.$this_unsafeTransform;
                SuspendDispatcher suspendDispatcher3 = new SuspendDispatcher(flowCollector, 2);
                Object objCollect3 = flow2.collect(suspendDispatcher3, continuation);
                return objCollect3 != CoroutineSingletons.COROUTINE_SUSPENDED ? Unit.INSTANCE : objCollect3;
        }
    }
}
