package app.ui;

/**
 * Holds the state of a suspended SuspendDispatcher call. result carries the resumed value back in.
 */
public final class ContinuationWrapper extends vh.ContinuationImpl {
    public int label;
    public Object result;
    public final SuspendDispatcher dispatcher;

    public ContinuationWrapper(SuspendDispatcher suspendDispatcher, app.coroutines.Continuation continuation) {
        super(continuation);
        this.dispatcher = suspendDispatcher;
    }

    @Override // vh.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        // result is set before the dispatcher is called again, so the value is ready when it
        // resumes.
        this.result = obj;
        // High bit tells the dispatcher it is being resumed with this continuation
        this.label |= Integer.MIN_VALUE;
        return this.dispatcher.invoke(null, this);
    }
}
