/*
 * Stores a resumed result for SuspendDispatcher and calls it again with itself.
 */
package app.ui;

/** Continuation state for a suspending call to {@link SuspendDispatcher#invoke}. */
public final class RepositoryLoadContinuation extends vh.c_2 {

    public Object result;
    public int resumeState;
    public final SuspendDispatcher dispatcher;

    public RepositoryLoadContinuation(SuspendDispatcher dispatcher, th.c_2 destination) {
        super(destination);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Object invokeSuspend(Object expr) {
        // Records the result and sets only the sign bit of resumeState, leaving its lower bits
        // unchanged. It then returns whatever dispatcher.invoke(null, this) returns.
        this.result = expr;
        this.resumeState |= Integer.MIN_VALUE;
        return this.dispatcher.invoke(null, this);
    }
}
